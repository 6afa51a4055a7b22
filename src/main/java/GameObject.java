/*
 * Keeps every game object in one static array that updateVisible re-sorts by posY and then culls
 * against the camera into a visible list, which renderAll draws. collisionMask and the creature
 * searches scan the sorted array and stop once past their upper Y, so they rely on updateVisible
 * having run after positions changed. Positions are compared with camera pixels after a >> 16
 * shift.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject {
    // COMMON ///////////////////////////////////////////////////////////////

    protected static GameObject[] objects = new GameObject[1000];
    protected static int count = 0;
    private static GameObject[] visible = new GameObject[1000];
    private static int visibleCount = 0;
    protected int posX;
    protected int posY;

    GameObject() {
        // Each new object registers itself, and the array holds at most 1000.
        objects[count++] = this;
    }

    public static void clearAll() {
        count = 0;
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }
    }

    public static void updateVisible() {
        // sort all objects by Y
        for (int i = 1; i < count; i++) {
            GameObject temp = GameObject.objects[i];
            int j = i - 1;
            // Insertion sort keeps objects with equal Y in their order and costs little when the
            // order barely changed since the last frame.
            while (j >= 0 && GameObject.objects[j].posY > temp.posY) {
                GameObject.objects[j + 1] = GameObject.objects[j--];
            }
            GameObject.objects[j + 1] = temp;
        }

        // get visible objects
        int minX = Camera.cameraX - 16;
        // A 16-pixel margin on each side keeps objects that straddle the view edge.
        int maxX = Camera.cameraX + 16 + Camera.VIEW_WIDTH;
        int minY = Camera.cameraY - 16;
        int maxY = Camera.cameraY + 16 + 149;
        visibleCount = 0;
        for (int i = 0; i < count; i++) {
            if (GameObject.objects[i].posY >> 16 < minY) {
                continue;
            }
            if (GameObject.objects[i].posY >> 16 > maxY) {
                // Objects are sorted by Y, so none after this one can be visible.
                break;
            }
            if (GameObject.objects[i].posX >> 16 < minX || GameObject.objects[i].posX >> 16 > maxX) {
                continue;
            }
            visible[visibleCount++] = GameObject.objects[i];
        }
    }

    public static void renderAll(Graphics g) {
        for (int i = 0; i < visibleCount; i++) {
            // The clip is reset before each object because render calls may change it; its height
            // leaves out the HUD background.
            g.setClip(0, 0, Camera.VIEW_WIDTH, 149 - GameResources.hudBackground.getHeight());
            visible[i].renderOverlay(g);
        }
        // All overlays are drawn before any body, so overlays lie beneath every object.
        for (int i = 0; i < visibleCount; i++) {
            g.setClip(0, 0, Camera.VIEW_WIDTH, 149 - GameResources.hudBackground.getHeight());
            visible[i].render(g);
        }
    }

    /**
     * Shifts later entries down to keep the Y order and clears the freed last entry.
     */
    public static void remove(GameObject o) {
        int k = 0;
        while (k < count && o != objects[k]) {
            k++;
        }
        // An object not found in the array is ignored.
        if (k < count) {
            for (; k < count - 1; k++) {
                objects[k] = objects[k + 1];
            }
            objects[--count] = null;
        }
    }

    static int findCreatureIndex(int Y1, int Y2) {
        for (int i = 0; i < count; i++) {
            // Y1 and Y2 are compared with posY unshifted; the result is the first Creature in that
            // band, or -1.
            if (objects[i].posY < Y1) {
                continue;
            }
            if (objects[i].posY > Y2) {
                break;
            }
            if (objects[i] instanceof Creature) {
                return i;
            }
        }
        return -1;
    }

    static int findCreatureIndexFrom(int Y2, int from) {
        // Scans from the index from up to Y2 with no lower bound, so passing a previous hit plus
        // one finds the next Creature.
        int i = from;
        while (i < count && objects[i].posY <= Y2) {
            if (objects[i] instanceof Creature) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Bit 1 flags an Entity and bit 2 a Creature within the box, the collider itself excluded.
     */
    public static int collisionMask(int X1, int Y1, int X2, int Y2, GameObject collider) {
        int mask = 0;
        for (int i = 0; i < count; i++) {
            if (objects[i].posY < Y1) {
                continue;
            }
            if (objects[i].posY > Y2) {
                break;
            }
            if (objects[i].posX < X1 || objects[i].posX > X2) {
                continue;
            }
            if (objects[i] == collider) {
                continue;
            }
            // Entity is tested first, so an object that is an Entity sets only bit 1.
            if (objects[i] instanceof Entity) {
                mask |= 1;
                continue;
            } else if (objects[i] instanceof Creature) {
                mask |= 2;
                continue;
            }
        }
        return mask;
    }

    void renderOverlay(Graphics g) {
    }

    protected abstract void render(Graphics g);
    // COMMON ///////////////////////////////////////////////////////////////
} // end of class
