package data;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The endgames of 残机神局: an unsigned short count, then for each a UTF name and a UTF position
 * (rows from black's back rank down, '/' between rows, digits for empty points, upper case red).
 */
public class DataTable {
    public static String[] names = new String[0];
    public static String[] positions = new String[0];

    public static void load(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        names = new String[count];
        positions = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = in.readUTF();
            positions[i] = in.readUTF();
        }
    }
}
