/*
 * The level map and the view onto it. The world is 32 x 64 tiles of 16 px (512 x 1024 px). The
 * constructor loads the map of GameResources.level from the resource "m" + level (written by
 * tools/make_maps.py): the tile grid, the AI tracks, the route zones, the traffic lights and
 * posts, and the event cells. Everything but the constructor and draw is static, because the
 * cars, passengers and lights ask the map about their surroundings without holding a Camera.
 *
 * Map file, all numbers big-endian, read with MainCanvas.readResourceChunks:
 *   header, 16 bytes (unsigned): 0 track count (1..3); 1..3 rows in tracks 0..2; 4..6 lapStart
 *     of tracks 0..2; 7..9 lapEnd of tracks 0..2; 10 zone count; 11 hazard count; 12 event
 *     cell count; 13..15 zero.
 *   tiles, 2048 bytes: tile id of tile (x, y) at y * 32 + x.
 *   tracks 0..2: per row 4 signed 16-bit values {x px, y px, type, dir} (no bytes for a track
 *     that does not exist).
 *   zones: per zone 6 signed 16-bit values, the GameResources.zoneRects record of zone id i.
 *   hazards: per hazard 3 signed 16-bit values {x px, y px, Indicator type}.
 *   event cells: per cell 3 signed 16-bit values {tile x, tile y, event 1..7}.
 *
 * Tile ids (tile t is drawn from ((t % 16) * 16, (t / 16) * 16) of the 256 x 32 tileset):
 *   0, 1 building, 2 trees (full walls); 3 hedge, a vertical 8-px bar; 4 hedge, a horizontal 8-px
 *   bar; 5..8 building corner, a 12 x 12 block in the bottom-right, bottom-left, top-right,
 *   top-left of the tile; 9 sidewalk; 10 sidewalk at a passenger stop; 11 road; 14 crossing on a
 *   north-south road (walked left-right); 15 crossing on an east-west road (walked up-down);
 *   22 junction inside. The other ids are free ground with no use yet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera
{
    /**
     * frames[1] is the 256 x 32 tileset, loaded once by MainCanvas.updateLoading and kept by
     * release. frames[0] is free for a per-level image; nothing loads it now.
     */
    static Image[] frames = new Image[2];
    /**
     * Top-left corner of the view in world pixels, set by setView. It may lie outside the world
     * near its edges; draw paints black there.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * AI routes, [track][row] = {x px, y px, type, dir}. Types: 0 keep speed, 1 fast, 2 slow, 3
     * quarter turn (dir 0 left, else right), 4 stop and hold. A straight row's dir is 0 up, 1
     * left, 2 down, 3 right; the car heads for the next row and reaches it when its front passes
     * that row's y (dir 0, 2) or x (dir 1, 3). Levels 0-7 have two closed loops: track 0 for the
     * kind 0 cars, track 1 for the others; level 8 has one lane per opponent, track n + 1 lying
     * 16 px to the left of track n.
     */
    static int[][][] trackData;
    static int trackCount = 0;
    /**
     * Per track: the row after which a car goes back to lapStart instead of on to the next row.
     */
    static int[] lapStart;
    static int[] lapEnd;
    /**
     * Size of an event-cell marker drawn by drawCellMarker; GameResources.drawResults lines its
     * rows up one cellHeight apart.
     */
    static int cellWidth = 12;
    static int cellHeight = 12;

    static final int WIDTH = 32;
    static final int HEIGHT = 64;
    /**
     * Play area above the 17-px HUD strip of the 128 x 149 screen.
     */
    static final int VIEW_WIDTH = 128;
    static final int VIEW_HEIGHT = 132;
    static final int HEADER_SIZE = 16;
    static final int JUNCTION = 22;
    /**
     * Milliseconds an event cell stays used up after it fired.
     */
    static final int CELL_REST = 20000;

    /**
     * Wall shape per tile id, as Entity.setCorners reads it: -1 free, 3 and 4 an 8-px bar, 5..8 a
     * 12 x 12 corner block, 0 a full tile.
     */
    static final byte[] SHAPES = {
            0, 0, 0, 3, 4, 5, 6, 7, 8, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * Where passengers may walk, per tile id: 0 not at all, 1 sidewalk, 2 a crossing walked
     * left-right (axis 0), 3 a crossing walked up-down (axis 1).
     */
    static final byte[] WALKS = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 2, 3,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Marker colour per event 1..7 (index 0 unused): streak down, coins up, coins down, heat
     * down, boost, slow, turbo.
     */
    static final int[] CELL_COLOURS = {
            0x000000, 0x3060FF, 0xFFD800, 0xE02020, 0x20D0E0, 0x30C030, 0xC030C0, 0xFF8000
    };

    /**
     * Tile ids, WIDTH * HEIGHT bytes, row by row.
     */
    static byte[] tiles;
    /**
     * Event cells in tile coordinates with their event 1..7, and the time each last fired (0 if
     * never); lastCell is the cell under the player at the last checkCell, -1 for none.
     */
    static int[] cellX;
    static int[] cellY;
    static int[] cellType;
    static long[] cellUsed;
    static int lastCell = -1;

    /**
     * Loads the map of GameResources.level: the header first, to learn the chunk sizes, then the
     * whole file. Fills the tracks and event cells, then GameResources.zoneRects and zoneCount,
     * then GameResources.hazards (Indicator reads zoneRects in its constructor, so the zones must
     * come first). Throws a RuntimeException if the map cannot be read. The race variant flag
     * (GameResources.hardMode) changes nothing here: the placeholder tileset has one look.
     */
    public Camera(boolean variant)
    {
        String name = "m" + GameResources.level;
        byte[][] head = MainCanvas.readResourceChunks(name, new short[] {HEADER_SIZE});
        if (head == null) {
            throw new RuntimeException("map " + name + " not found");
        }
        byte[] h = head[0];
        trackCount = h[0] & 0xFF;
        int zones = h[10] & 0xFF;
        int hazardCount = h[11] & 0xFF;
        int cells = h[12] & 0xFF;
        short[] sizes = new short[8];
        sizes[0] = HEADER_SIZE;
        sizes[1] = (short) (WIDTH * HEIGHT);
        for (int t = 0; t < 3; ++t) {
            sizes[2 + t] = (short) ((t < trackCount ? h[1 + t] & 0xFF : 0) * 8);
        }
        sizes[5] = (short) (zones * 12);
        sizes[6] = (short) (hazardCount * 6);
        sizes[7] = (short) (cells * 6);
        byte[][] data = MainCanvas.readResourceChunks(name, sizes);
        if (data == null) {
            throw new RuntimeException("map " + name + " unreadable");
        }

        tiles = data[1];
        trackData = new int[trackCount][][];
        lapStart = new int[trackCount];
        lapEnd = new int[trackCount];
        for (int t = 0; t < trackCount; ++t) {
            int rows = h[1 + t] & 0xFF;
            trackData[t] = new int[rows][4];
            for (int r = 0; r < rows; ++r) {
                for (int k = 0; k < 4; ++k) {
                    trackData[t][r][k] = readShort(data[2 + t], r * 4 + k);
                }
            }
            lapStart[t] = h[4 + t] & 0xFF;
            lapEnd[t] = h[7 + t] & 0xFF;
        }

        cellX = new int[cells];
        cellY = new int[cells];
        cellType = new int[cells];
        cellUsed = new long[cells];
        for (int i = 0; i < cells; ++i) {
            cellX[i] = readShort(data[7], i * 3);
            cellY[i] = readShort(data[7], i * 3 + 1);
            cellType[i] = readShort(data[7], i * 3 + 2);
        }
        lastCell = -1;

        GameResources.zoneRects = new int[zones * 6];
        for (int i = 0; i < zones * 6; ++i) {
            GameResources.zoneRects[i] = readShort(data[5], i);
        }
        GameResources.zoneCount = zones;

        GameResources.hazards = new Indicator[hazardCount];
        for (int i = 0; i < hazardCount; ++i) {
            int x = readShort(data[6], i * 3);
            int y = readShort(data[6], i * 3 + 1);
            GameResources.hazards[i] = new Indicator(x << 16, y << 16, readShort(data[6], i * 3 + 2));
        }
    }

    /**
     * Returns signed 16-bit value number index of a chunk, stored high byte first.
     */
    private static int readShort(byte[] chunk, int index)
    {
        return (short) (((chunk[index * 2] & 0xFF) << 8) | (chunk[index * 2 + 1] & 0xFF));
    }

    /**
     * Draws the tiles that meet the play area (128 x 132 above the HUD), then the event cells that
     * are live.
     */
    public final void draw(Graphics g)
    {
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        int tx0 = Math.max(0, cameraX >> 4);
        int ty0 = Math.max(0, cameraY >> 4);
        int tx1 = Math.min(WIDTH - 1, (cameraX + VIEW_WIDTH - 1) >> 4);
        int ty1 = Math.min(HEIGHT - 1, (cameraY + VIEW_HEIGHT - 1) >> 4);
        Image tileset = frames[1];
        for (int ty = ty0; ty <= ty1; ++ty) {
            for (int tx = tx0; tx <= tx1; ++tx) {
                int id = tiles[ty * WIDTH + tx] & 31;
                int sx = (tx << 4) - cameraX;
                int sy = (ty << 4) - cameraY;
                // Clip to the part of the tile inside the play area, then shift the tileset so
                // that tile id lands there.
                int cx = Math.max(sx, 0);
                int cy = Math.max(sy, 0);
                g.setClip(cx, cy, Math.min(sx + 16, VIEW_WIDTH) - cx, Math.min(sy + 16, VIEW_HEIGHT) - cy);
                g.drawImage(tileset, sx - ((id & 15) << 4), sy - ((id >> 4) << 4), Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        long now = System.currentTimeMillis();
        for (int i = 0; i < cellType.length; ++i) {
            int sx = (cellX[i] << 4) + 8 - cameraX;
            int sy = (cellY[i] << 4) + 8 - cameraY;
            if (isLive(i, now) && sx > -16 && sx < VIEW_WIDTH + 16 && sy > -16 && sy < VIEW_HEIGHT + 16) {
                drawCellMarker(g, sx, sy, cellType[i]);
            }
        }
    }

    /**
     * Centres the view on a world point: the play area is 128 wide and 132 high.
     */
    static void setView(int px, int py)
    {
        cameraX = px - 64;
        cameraY = py - 66;
    }

    /**
     * Drops the map data and frames[0]; the tileset in frames[1] stays for the next level.
     */
    static void release()
    {
        tiles = null;
        trackData = null;
        trackCount = 0;
        lapStart = null;
        lapEnd = null;
        cellX = null;
        cellY = null;
        cellType = null;
        cellUsed = null;
        lastCell = -1;
        frames[0] = null;
    }

    /**
     * Wall shape of tile (tx, ty) for the car collision: -1 free, 3 or 4 an 8-px bar, 5..8 a
     * 12 x 12 corner block, 0 a full tile. Outside the world it is free: Entity.commitState
     * already keeps car centres 16 px inside the edges.
     */
    static byte shapeAt(int tx, int ty)
    {
        if (tx < 0 || ty < 0 || tx >= WIDTH || ty >= HEIGHT) {
            return -1;
        }
        return SHAPES[tiles[ty * WIDTH + tx] & 31];
    }

    /**
     * Tile id under world pixel (px, py), -1 outside the world. 22 is a junction's inside.
     */
    static int surfaceAt(int px, int py)
    {
        if (!inBounds(px, py)) {
            return -1;
        }
        return tiles[(py >> 4) * WIDTH + (px >> 4)] & 31;
    }

    /**
     * True where a passenger may stand: on a sidewalk.
     */
    static boolean isSidewalk(int px, int py)
    {
        int id = surfaceAt(px, py);
        return id >= 0 && WALKS[id] == 1;
    }

    /**
     * True on a crossing that is walked along axis (1 vertical, 0 horizontal).
     */
    static boolean isCrossing(int px, int py, byte axis)
    {
        int id = surfaceAt(px, py);
        return id >= 0 && WALKS[id] == 2 + axis;
    }

    /**
     * True where an AI car must be ready to stop: on a crossing or inside a junction. Entity tests
     * the centre of its look-ahead box here, so a car halts short of the crossing for a passenger
     * on it or a red light.
     */
    static boolean isBlocked(int px, int py)
    {
        int id = surfaceAt(px, py);
        return id == JUNCTION || (id >= 0 && WALKS[id] > 1);
    }

    /**
     * True inside the 512 x 1024 world.
     */
    static boolean inBounds(int px, int py)
    {
        return px >= 0 && py >= 0 && px < WIDTH * 16 && py < HEIGHT * 16;
    }

    /**
     * Returns the event 1..7 of the cell the car's centre has just entered, or 0. A cell fires
     * once per entry and only while live; after firing it rests for CELL_REST ms, not drawn.
     */
    static int checkCell(Entity car)
    {
        int tx = car.posX >> 20;
        int ty = car.posY >> 20;
        int cell = -1;
        for (int i = 0; i < cellType.length; ++i) {
            if (cellX[i] == tx && cellY[i] == ty) {
                cell = i;
                break;
            }
        }
        if (cell == lastCell) {
            return 0;
        }
        lastCell = cell;
        long now = System.currentTimeMillis();
        if (cell < 0 || !isLive(cell, now)) {
            return 0;
        }
        cellUsed[cell] = now;
        return cellType[cell];
    }

    /**
     * True if cell i never fired or rested long enough since.
     */
    private static boolean isLive(int i, long now)
    {
        return cellUsed[i] == 0 || now - cellUsed[i] >= CELL_REST;
    }

    /**
     * Draws an event-cell marker of cellWidth x cellHeight centred on screen point (cx, cy): a
     * black edge round the colour of the event type.
     */
    static void drawCellMarker(Graphics g, int cx, int cy, int type)
    {
        int x = cx - (cellWidth >> 1);
        int y = cy - (cellHeight >> 1);
        g.setColor(0);
        g.fillRect(x, y, cellWidth, cellHeight);
        g.setColor(CELL_COLOURS[type & 7]);
        g.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
    }
}
