// Hands out the ids of the assets that the program makes at run time, above the ids of the resource files.
// A block of n ids comes back packed as (n - 1) << 16 | first, the form that Assets' packs take.
public class CodeAllocator {
    public static int nextId = 175;

    public static int allocate(int n) {
        nextId += n;
        return n - 1 << 16 | nextId - n;
    }

    public static int next() {
        return nextId++;
    }
}
