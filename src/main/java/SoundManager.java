/*
 * Plays seven sound tracks through a lazily created singleton that holds one
 * javax.microedition.media Player per track, built once from resources. Static calls forward to
 * the instance only after ensureInstance has run, and only the track in current is played at a
 * time. Pausing records which track was playing and its media time in static fields, and resuming
 * restarts that track from the saved position. soundOn gates starting: zero blocks it, while any
 * other value allows it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    // SINGLETON //////////////////////////////////////////////////////////////////////////////////
    public static SoundManager instance = null;
    private static int soundOn = 0x3c;

    static void ensureInstance() {
        if( instance == null ) {
            instance = new SoundManager();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    static boolean isEnabled() {
        return soundOn != 0;
    }

    static boolean isStarted( int id ) {
        try {
            // Any failure, such as a missing instance, a bad id or a null player, yields false.
            return instance.players[id].getState() == Player.STARTED;
        } catch (Exception e) {
        }
        return false;
    }

    static void enable() {
        // Sound is switched on before resuming, because resumeTrack does nothing while soundOn is
        // zero.
        soundOn = 0x3c;
        resumeAll();
    }

    static void disable() {
        // Pausing first records the playing track and its position, so a later enable can resume
        // them.
        pauseAll();
        soundOn = 0;
    }

    public static void pauseAll() {
        if( instance != null ) {
            instance.stopTrack();
        }
    }

    public static void play( int index ) {
        if( instance != null ) {
            instance.startTrack( index );
        }
    }

    public static void resumeAll() {
        if( instance != null ) {
            instance.resumeTrack();
        }
    }

    /** Creates a new instance of SoundManager */
    private SoundManager() {
        players = new Player[ trackNames.length ]; // NOTE: can be null if creation fails

        // Load all tracks
        for( int i = 0 ; i < players.length ; i++ ) {
            // Paths are built as '/' + name + extension, so track 3 becomes /s3.wav; track 0 loops
            // without end and the rest play once.
            players[i] = createPlayer( '/' + trackNames[i] + extensions[ trackTypes[i] ], trackTypes[i], (i == 0 ? -1 : 1) );
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    // SOUND status
    private Player[] players;
    // Script status
    private int current = -1; // currently selected track
    // Pauser status
    private static int playing = -1; // active sound
    private static long mediaTime = -1;

    //////////////////////////////////////////////////////////////////////////////////////////////
    private final static String[] extensions = {".mid", ".wav"};
    /**
     * These index extensions and pick the MIME type in createPlayer; trackTypes gives one per
     * track name.
     */
    private final static int MIDI = 0, WAV = 1;
    private final static String[] trackNames = {"s0", "s1", "s2", "s3", "s4", "s5", "s6"};
    private final static int trackTypes[] = { MIDI, MIDI, MIDI, WAV, WAV, WAV, WAV };


    private final Player createPlayer( String src, int type, int loops ) {
        Player p = null;
        InputStream in = null;
        // A missing resource or any setup failure leaves the slot null, and later calls skip null
        // slots.
        if( (in = getClass().getResourceAsStream( src )) != null ) {
            try {
                // Create and setup
                if( (p = Manager.createPlayer( in, (type == MIDI ? "audio/midi" : "audio/x-wav") )) != null ) {
                    // Realize for later operations
                    p.realize();
                }
                p.setLoopCount( loops );
            } catch( Exception ex ) {
                System.out.println( "wrong sound:" + src );
                ex.printStackTrace();
                p = null;
            }
        }
        return p;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    // TRACK MANAGEMENT

    private void startTrack( int index ) {
        if( players != null && index >= 0 && index < players.length && players[index] != null ) {
            try {
                // Asking for the track already selected does nothing while it is playing;
                // otherwise it is started again.
                if( this.current == index ) {
                    // continue previous track
                    if( players[index].getState() == Player.STARTED ) {
                        return;
                    }
                } else {
                    // reset and prepare new track
                    stopTrack();
                }
                this.current = index;
                // With sound off, the track is still selected but not started.
                if( soundOn > 0 ) {
                    players[current].prefetch();
                    players[current].start();
                }
            } catch( Exception e ) {
                // A failed start forgets the selection.
                this.current = -1;
                e.printStackTrace();
            }
        }
    }

    private void stopTrack() {
        if( players != null && current >= 0 && players[current] != null ) {
            try {
                if( players[current].getState() == Player.STARTED ) {
                    // Only a playing track is remembered for resume; otherwise playing is cleared
                    // so resumeTrack does nothing.
                    playing = current;
                    mediaTime = players[current].getMediaTime();
                    // An unknown media time falls back to the start of the track.
                    if( mediaTime == Player.TIME_UNKNOWN ) {
                        mediaTime = 0;
                    }
                } else {
                    playing = -1;
                }

                // stop track
                if( players[current].getState() != Player.CLOSED ) {
                    players[current].stop();
                    // Deallocating releases the prefetched resources, so resumeTrack must prefetch
                    // again.
                    players[current].deallocate();
                }
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // PAUSER

    private void resumeTrack() {
        if( playing < 0 ) {
            return;
        }
        if( players != null && current >= 0 && current < players.length
                && players[current] != null && soundOn > 0 ) {
            try {
                if( players[current].getState() != Player.CLOSED ) {
                    players[current].prefetch();
                    players[current].setMediaTime( mediaTime );
                    players[current].start();
                }
                // Clearing playing makes a repeated resume a no-op until the next stop records a
                // track.
                playing = -1;
            } catch( Exception e ) {
                // re-initialize track
                if( players[current].getState() != Player.CLOSED ) {
                    // After a failure the player is deallocated and both the selection and the
                    // saved track are forgotten, so the next play starts fresh.
                    players[current].deallocate();
                }
                current = -1;
                playing = -1;
                e.printStackTrace();
            }
        }
    }

} // end of class
