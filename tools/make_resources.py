#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources/ and checks them.

/lng (the 217 texts, read by StringLoader), /d0../d3 (blank PNGs packed at the offsets the code
loads, read by MainCanvas.loadImage), /s0..s2.mid and /s3..s6.wav (silent, read by SoundManager).
Run from anywhere: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- /lng ---------------------------------------------------------------------------------------
# TextRenderer: font 0 draws only these capitals (and space); font 1 also lower case, digits, some
# punctuation and lower-case Latin. g.drawString texts (0, 26, 57) use the system font.
FONT0 = set('АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ ')
FONT1 = FONT0 | set('абвгдежзийклмнопрстуфхцчшщыъьэюя1234567890.,!?<>()-";:*@#+%'
                    'abcdefghijklmnopqrstuvwxyz\n')
ANY = None

T = {}  # index -> (font, text)


def put(first, font, texts):
    for i, s in enumerate(texts):
        T[first + i] = (font, s)


put(0, ANY, ['Нажмите любую клавишу'])                                    # pause overlay, line 2
put(1, 0, ['ИГРАТЬ', 'РЕКОРДЫ', 'НАСТРОЙКИ', 'ПОМОЩЬ', 'ВЫХОД'])         # main menu items / titles
put(6, 0, ['В МЕНЮ', 'РЕЖИМ ', 'ЛЕГКИЙ', 'СРЕДНИЙ', 'ТРУДНЫЙ', 'ОБ ИГРЕ',
           'ПОДСКАЗКИ ', 'МУЗЫКА ', 'ВКЛ', 'ВЫКЛ', 'ПАУЗА', 'ПРОДОЛЖИТЬ',
           'МАГАЗИН', 'ЕЩЕ ИГРЫ', 'ОБУЧЕНИЕ'])                            # menu items (font 0)
put(21, 1, ['Выбор', 'Назад', 'Изменить', 'Да', 'Нет'])                  # soft-key captions
put(26, ANY, ['ПАУЗА'])                                                   # pause overlay, line 1
put(27, 1, ['Далее', 'Дальше', 'Купить', 'Сброс', 'Играть', 'Купить', 'Продать'])  # captions
put(34, 0, ['ПОКУПКА', 'ПРОДАЖА', 'НОВЫЙ УРОВЕНЬ'])                      # message titles
put(37, 1, ['резерв %d' % i for i in range(37, 44)])                     # unused
put(44, 1, ['Не удалось открыть ссылку.', 'Адрес сайта: ',
            'Выйти из заезда? Заезд не будет засчитан.', 'Включить звук?',
            'Выйти из игры?', 'Сбросить таблицу рекордов?', 'Загрузка...'])  # messages
put(51, 0, ['ВНИМАНИЕ'])                                                  # message title
put(52, 1, ['Справка (заглушка). Возите пассажиров между остановками и не попадайтесь.\n'
            + ''.join('#%d\nЗначок %d: что он значит.\n' % (i, i) for i in range(7))
            + 'Клавиши: стрелки или 2, 4, 6, 8; выбор: 5.'])                # help text, #n = icon n
put(53, 1, ['Об игре: текст-заглушка.', 'Версия: ', 'резерв 55', 'Введите код цифрами.'])
put(57, ANY, ['КОД ПРИНЯТ'])                                              # drawn when code matches
put(58, 1, ['2580'])                                                      # code for screen 22
put(59, 1, ['резерв %d' % i for i in range(59, 63)])                     # unused
put(63, 1, ['Только в полной версии.'])                                  # demo replacement text
put(64, 0, ['ПОПАЛИСЬ', 'ВРЕМЯ ВЫШЛО', 'ИТОГИ', 'ПОБЕДА', 'ПОРАЖЕНИЕ'])  # race event titles
put(69, 1, ['Итог заезда: текст один.', 'Итог заезда: текст два.', 'Плата:', 'Деньги:'])
for k, c in enumerate('АБВГД'):                                           # shop: category, 3 items
    put(73 + 4 * k, 0, ['РАЗДЕЛ ' + c])
    put(74 + 4 * k, 1, ['товар %s%d' % (c.lower(), n) for n in (1, 2, 3)])
put(93, 1, ['Цена:', 'параметр 1', 'параметр 2', 'параметр 3', 'Уровень закрыт.', ' Цена: '])
put(99, 1, ['резерв 99', 'резерв 100', 'резерв 101'])                    # unused
put(102, 1, ['Денег нет, отпустили.', 'Штраф ', ' уплачен.', ' отдано, все деньги.',
             'Прибыли:', 'Дальше:'])                                   # chase / route messages
put(108, 1, ['зона %d' % (i + 1) for i in range(25)])                   # zone names 108..132
put(133, 1, ['клетка %d, совет %d.' % (e + 1, k + 1) for k in range(3) for e in range(7)])
put(154, 1, ['Пассажир сел, совет %d.' % (i + 1) for i in range(4)])    # Creature pickup hints
put(158, 1, ['Столкновение, совет %d.' % (i + 1) for i in range(4)])    # collision hints
put(162, 0, ['УРОВЕНЬ ' + c for c in 'АБВГДЕЖЗ'])                        # level names (169 = title)
put(170, 1, ['Описание уровня %d.' % (i + 1) for i in range(8)])
put(178, 1, ['Магазин: улучшения машины.'])
put(179, 1, ['Совет %d перед первым заездом.' % (i + 1) for i in range(6)] + ['резерв 185'])
put(186, 1, ['Обучение, шаг %d.' % (i + 1) for i in range(4)])          # tutorial messages
put(190, 0, ['ТРИ', 'ДВА', 'ОДИН', 'ВПЕРЕД'])                             # countdown
put(194, 1, ['Купить ', 'Цена: ', 'Продать ', ' за ', 'Останется: ', ' Подтвердите.',
             'Открыть уровень за ', 'Подтвердите покупку.', ' руб.', 'Взнос: ', 'Выигрыш: ',
             'У вас: ', 'Можно ехать.', 'Не хватает денег.'])            # purchase message parts
put(208, 1, ['Итог 1', 'Итог 2'])                                          # results panel labels
put(210, 1, ['Вы'] + ['Гонщик %d' % i for i in range(1, 7)])            # ranking names


def write_utf(s):
    """DataOutputStream.writeUTF: u16 length, then modified UTF-8 (0 and >0x7FF as Java does)."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        assert c < 0x10000
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            b += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    assert len(b) < 65536
    return struct.pack('>H', len(b)) + bytes(b)


def make_lng():
    assert sorted(T) == list(range(217)), sorted(set(range(217)) - set(T))
    for i, (font, s) in T.items():
        assert s, i
        assert font is ANY or set(s) <= (FONT0 if font == 0 else FONT1), (i, set(s) - FONT1)
    texts = [T[i][1] for i in range(217)]
    return write_utf(''.join(texts)) + write_utf(''.join(chr(len(s)) for s in texts))


# ---- /d0../d3 -----------------------------------------------------------------------------------
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, length, pixel):
    """An RGBA PNG of exactly `length` bytes; pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    head = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)))
    pad = length - len(head) - 24
    assert pad >= 0, (w, h, length)
    return head + chunk(b'prVt', bytes(pad)) + chunk(b'IEND', b'')


def flat(r, g, b, a=255):
    return lambda x, y: (r, g, b, a)


def tiles(x, y):
    """Tileset: tile t at ((t%16)*16, (t/16)*16), each a different plain colour."""
    t = (y // 16) * 16 + x // 16
    return (40 + (t * 53) % 200, 40 + (t * 97) % 200, 40 + (t * 151) % 200, 255)


def hud(x, y):
    """HUD strip; the lane heat bars are drawn before it, so their area is left see-through."""
    return (0, 0, 0, 0) if 21 <= x < 58 and 1 <= y < 17 else (60, 60, 90, 255)


SHADOW = flat(0, 0, 0, 96)
CAR_H = [30, 26, 24, 25, 24, 24, 25, 25, 25, 43]   # sheet height = car length; last frame width
# (set, offset, length, width, height, pixel) for every range the code loads
IMAGES = [
    (0, 0, 381, 208, 13, flat(255, 255, 255)),          # font 0 glyphs
    (0, 381, 247, 143, 11, flat(255, 255, 160)),        # font 1 capitals
    (0, 628, 241, 136, 11, flat(200, 255, 200)),        # font 1 lower case
    (0, 869, 231, 92, 11, flat(160, 220, 255)),         # font 1 digits and punctuation
    (0, 1100, 225, 95, 11, flat(255, 190, 255)),        # font 1 Latin
    (0, 1325, 2022, 189, CAR_H[0], flat(230, 200, 0)),  # Entity.sheets[0], player car, 8 frames
    (0, 3347, 404, 189, CAR_H[0], SHADOW),              # Entity.shadowSheets[0]
    (0, 3751, 4269, 256, 32, tiles),                    # Camera.frames[1], 32 tiles of 16x16
    (0, 8020, 277, 77, 11, flat(0, 200, 200)),          # iconStrip, 7 help icons
    (0, 8297, 136, 20, 9, flat(255, 128, 0)),           # sliderImage, 4 quarters
    (0, 8433, 169, 40, 12, flat(120, 0, 160)),          # sideTab, 2 halves
    (0, 8602, 113, 5, 5, flat(0, 255, 0)),              # checkMark / skid trail
    (0, 8715, 145, 32, 32, flat(90, 30, 30)),           # sideImage, menu corner
    (0, 8860, 11104, 96, 96, flat(0, 90, 160)),         # loading splash
    (1, 0, 1453, 120, 36, flat(200, 60, 0)),            # main-menu logo
    (1, 1453, 338, 40, 40, flat(200, 0, 0)),            # shop category pictures 0..4
    (1, 1791, 306, 40, 40, flat(0, 160, 0)),
    (1, 2097, 226, 40, 40, flat(0, 0, 200)),
    (1, 2323, 249, 40, 40, flat(200, 200, 0)),
    (1, 2572, 183, 40, 40, flat(200, 0, 200)),
    (1, 2755, 979, 66, 11, flat(255, 160, 160)),        # ranking avatars, 6 of 11x11
    (1, 3734, 140, 9, 10, flat(255, 255, 0)),           # scroll arrows, 2 stacked
    (1, 3874, 137, 10, 5, flat(0, 255, 255)),           # rank up/down, 2 halves
    (2, 0, 160, 12, 6, flat(0, 0, 0, 128)),             # MainCanvas.shadowImage (free range)
    (2, 6050, 262, 8, 30, flat(60, 60, 60)),            # Indicator images
    (2, 6312, 195, 8, 20, flat(90, 90, 90)),
    (2, 6507, 221, 8, 20, flat(120, 120, 120)),
    (2, 6728, 187, 8, 20, flat(150, 150, 150)),
    (2, 6915, 916, 78, CAR_H[1], flat(220, 40, 40)),    # Entity.sheets[1..8], 4 frames each
    (2, 7831, 767, 72, CAR_H[2], flat(40, 180, 40)),
    (2, 8598, 869, 75, CAR_H[3], flat(40, 40, 220)),
    (2, 9467, 803, 72, CAR_H[4], flat(220, 220, 220)),
    (2, 10270, 721, 73, CAR_H[5], flat(250, 140, 0)),
    (2, 10991, 700, 75, CAR_H[6], flat(140, 0, 250)),
    (2, 11691, 682, 75, CAR_H[7], flat(0, 200, 200)),
    (2, 12373, 822, 76, CAR_H[8], flat(20, 20, 20)),    # kind 8: police
    (2, 13195, 229, 73, 25, SHADOW),                    # Entity.shadowSheets[1]
    (2, 13424, 1700, 123, CAR_H[9], flat(250, 250, 0)), # Entity.sheets[9]
    (2, 15124, 401, 123, CAR_H[9], SHADOW),             # Entity.shadowSheets[2]
    (2, 15525, 369, 72, 16, flat(255, 200, 150)),       # Creature walk strips, 12 frames
    (2, 15894, 376, 83, 16, flat(240, 180, 130)),
    (2, 16270, 399, 78, 16, flat(225, 160, 110)),
    (2, 16669, 427, 72, 16, flat(210, 140, 90)),
    (2, 17096, 279, 66, 16, flat(195, 120, 70)),
    (2, 17375, 364, 72, 16, flat(255, 100, 100)),       # alternate walk strips
    (2, 17739, 362, 83, 16, flat(235, 80, 80)),
    (2, 18101, 247, 66, 16, flat(215, 60, 60)),
    (2, 18348, 187, 8, 16, flat(100, 255, 100)),        # run over
    (2, 18535, 186, 8, 16, flat(90, 235, 90)),
    (2, 18721, 189, 8, 16, flat(80, 215, 80)),
    (2, 18910, 196, 8, 16, flat(70, 195, 70)),
    (2, 19106, 143, 8, 16, flat(60, 175, 60)),
    (2, 19249, 193, 8, 16, flat(100, 100, 255)),        # alternate run over
    (2, 19442, 187, 8, 16, flat(90, 90, 235)),
    (2, 19629, 141, 8, 16, flat(80, 80, 215)),
    (3, 0, 156, 20, 10, flat(100, 0, 0)),               # panelBackground
    (3, 156, 683, 128, 17, hud),                        # hudBackground
    (3, 839, 145, 9, 16, flat(200, 200, 0)),            # fuelCap
    (3, 984, 138, 39, 16, flat(0, 200, 0)),             # fuelBar
    (3, 1122, 238, 20, 40, flat(255, 60, 0)),           # heatImage, 4 stacked frames
    (3, 1360, 266, 40, 10, flat(0, 0, 120)),            # wheelImage
    (3, 1626, 224, 67, 11, flat(255, 255, 255)),        # large digits
    (3, 1850, 140, 40, 5, flat(230, 230, 230)),         # small digits
    (3, 1990, 171, 20, 10, flat(255, 0, 128)),          # spinner, 2 frames
    (3, 2161, 148, 10, 10, flat(255, 0, 0)),            # heatIcon
    (3, 2309, 121, 20, 10, flat(255, 255, 0)),          # alertImage, 2 halves
    (3, 2430, 205, 90, 10, flat(0, 255, 0)),            # arrowImage, 9 frames
]
SIZES = [19964, 4011, 19770, 2636]                      # MainCanvas.imageSizes


def make_packs():
    packs = [bytearray(n) for n in SIZES]
    end = [0] * 4
    for s, off, n, w, h, pixel in sorted(IMAGES, key=lambda e: e[:2]):
        assert off >= end[s] and off + n <= SIZES[s], (s, off)
        packs[s][off:off + n] = png(w, h, n, pixel)
        end[s] = off + n
    return packs


def check_png(data, w, h):
    """Walks the chunks (CRC included) and returns True if they end with IEND exactly at len."""
    assert data[:8] == b'\x89PNG\r\n\x1a\n'
    pos, idat = 8, b''
    while True:
        n, kind = struct.unpack('>I4s', data[pos:pos + 8])
        body = data[pos + 8:pos + 8 + n]
        assert struct.unpack('>I', data[pos + 8 + n:pos + 12 + n])[0] == zlib.crc32(kind + body)
        if kind == b'IHDR':
            assert struct.unpack('>II', body[:8]) == (w, h)
        idat += body if kind == b'IDAT' else b''
        pos += 12 + n
        if kind == b'IEND':
            assert len(zlib.decompress(idat)) == h * (1 + 4 * w)
            return pos == len(data)


# ---- sounds -------------------------------------------------------------------------------------
def midi():
    """Format 0, one track: tempo 500000, a velocity-0 note for one beat, end of track."""
    track = (b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\x90\x3c\x00' + b'\x60\x80\x3c\x00'
             + b'\x00\xff\x2f\x00')
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav(rate=8000, seconds=0.2):
    """8-bit unsigned mono PCM; 0x80 is silence."""
    n = int(rate * seconds)
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + n) + b'WAVE' + b'fmt '
            + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', n) + b'\x80' * n)


def main():
    files = {'lng': make_lng()}
    for i, pack in enumerate(make_packs()):
        files['d%d' % i] = bytes(pack)
    for i in range(3):
        files['s%d.mid' % i] = midi()
    for i in range(3, 7):
        files['s%d.wav' % i] = wav()
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    for s, off, n, w, h, _ in IMAGES:                   # read back what was written
        with open(os.path.join(OUT, 'd%d' % s), 'rb') as f:
            d = f.read()
        assert len(d) == SIZES[s] and check_png(d[off:off + n], w, h), (s, off)
    print('wrote %d files, %d images checked' % (len(files), len(IMAGES)))


if __name__ == '__main__':
    main()
