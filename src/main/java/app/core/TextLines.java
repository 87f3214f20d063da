/*
 * Parses a table of text lines from a stream and serves them by index. The stream holds an
 * unsigned short count, one unsigned byte length per line, an int byte size, and then a UTF-8
 * blob. The blob is cut into lines at running character offsets. Static helpers compute word-wrap
 * line lengths with the AppState font and split text on a separator.
 */
package app.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TextLines {

    public int lineCount;
    private String[] lines;
    private static String PUNCTUATION = ".,;。，；？！?!、)]}>）'`”";

    public TextLines(DataInputStream in) throws IOException {
        // 字符串数量
        lineCount = in.readUnsignedShort();
        Logger.logValue("lines", lineCount);
        // 长度数组
        int[] lens = new int[lineCount + 1];
        for (int i = 1; i <= lineCount; i++) {
            lens[i] = lens[i - 1] + in.readUnsignedByte();
        }
        // 字符串数组
        int length = in.readInt();
        byte[] strs = new byte[length];
        in.readFully(strs, 0, length);
        String _str = new String(strs, 0, length, "UTF-8");
        // 拼接
        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            // The offsets index characters of the decoded string, not bytes.
            lines[i] = _str.substring(lens[i], lens[i + 1]);
        }
        _str = null;
        strs = null;
        lens = null;
        Logger.logEvent("Load", "Text File End, Lines = " + lineCount);
        System.gc();
    }

    public void release() {
        for (int i = 0; i < lineCount; i++) {
            lines[i] = null;
        }
        lines = null;
    }

    public String getLine(int i) {
        // An out-of-range index gives an empty string rather than null.
        if (i < 0 || i >= lineCount) return "";
        return lines[i];
    }

    /** 测量字符串分行方案
     * @param str       wrap处理的字符串
     * @param linew     字符串最长像素
     * @param minc      最短每行字符
     */
    public static byte[] measureWrap(String str, int linew, int minc) {
        // Returns a byte array whose element 0 is the number of lines and whose later elements are
        // each line's character count. rlen grows from minc until one more character would exceed
        // linew. Example: 10 characters at 10px each, linew 40, minc 3 gives {3,4,4,2}.
        int start = 0;
        int lens = str.length();
        int rett = 1;
        int rlen = minc;
        // Every line but the last holds at least minc characters, so lens/minc+1 slots plus the
        // count slot are enough.
        byte[] rl = new byte[lens / minc + 2];
        while (true) {
            if (lens <= start + rlen) {
                rl[rett++] = (byte) (lens - start);
                break;
            }
            if (AppState.font.substringWidth(str, start, rlen + 1) > linew) {
                // Lengths are stored as bytes, so a line above 127 characters reads back negative.
                rl[rett++] = (byte) rlen;
                start += rlen;
                rlen = minc;
                continue;
            }
            rlen++;
        }
        rl[0] = (byte) --rett;
        return rl;
    }

    /** 字符串split
     * @param text      需要拆分的字符串
     * @param s         分割符
     */
    public static String[] split(String text, String s) {
        Vector vector = new Vector();
        vector.removeAllElements();
        int i = 0;
        int t = 0;
        // Each piece before an occurrence of s is collected, and i then skips past the separator.
        for (t = text.indexOf(s); t >= 0; t = text.indexOf(s, i)) {
            vector.addElement(text.substring(i, t));
            i = t + s.length();
        }
        // The tail after the last separator is added only when it is non-empty.
        if (i < text.length())
            vector.addElement(text.substring(i, text.length()));
        // Removes empty pieces, walking backward so the indices stay valid; split("a,,b,", ",")
        // gives ["a","b"].
        for (i = vector.size() - 1; i >= 0; i--) {
            if (((String) vector.elementAt(i)).equals(""))
                vector.removeElementAt(i);
        }
        String parts[] = new String[vector.size()];
        for (i = 0; i < parts.length; i++) {
            parts[i] = (String) vector.elementAt(i);
        }
        return parts;
    }

}
