/*
 * Generates placeholder game resources into the directory named by the first argument, which main
 * stores in the shared dir field before any file is written. Most outputs are banks: a list of
 * frame byte arrays, built by blanks, png, text or endgames, is packed by bank behind an offset
 * table and saved through write. Standalone images and sounds go straight to write. Frames are
 * identified by their list position, so inserting or removing one shifts every later index.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's resources into the folder given (src/main/resources): the image banks with
 * blank placeholder art, the help pages, the endgames, the banner and promotion pictures and the
 * silent sounds. Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    static File dir;

    public static void main(String[] args) throws IOException {
        // Without an argument args[0] throws before anything is written.
        dir = new File(args[0]);
        dir.mkdirs();
        bank("lg", blanks(2, new int[][] {}));
        bank("la", blanks(8, new int[][] {{7, 100, 80}}));
        // The 17 blanks take indexes 0 to 16, so the help pages land at 17 to 21, with the empty
        // block at 20.
        List<byte[]> rsr = blanks(17, new int[][] {});
        rsr.add(text("方向键或2/4/6/8：", "  移动光标", "确定键或5：", "  拿起、落下棋子", "左软键：选择",
                "右软键：游戏菜单", "菜单中可以：", "  电脑荐子、存盘、", "  看排行榜、进论坛", "  或退出棋局。"));
        rsr.add(text("试玩：免费试下", "  十来步棋。", "切磋研习：与电脑", "  对弈，可选执红", "  或执黑、棋力，",
                "  电脑可让车马炮。", "段位挑战：积分赛，", "  胜加分负减分，", "  积分可上传。", "残机神局：从残局",
                "  开始，将死对方。"));
        rsr.add(text("声音：左右键调节", "  音量。", "棋盘：四种配色，", "  或随机、按时辰。", "段位积分：可复位",
                "  到1400分。", "切磋研习、段位挑战", "  和残机神局需购买，", "  可短信或Q币支付。"));
        rsr.add(text());
        rsr.add(text("中国象棋", "版本 1.0", "楚河汉界，", "  方寸之间见高下。", "祝您游戏愉快！"));
        bank("rsr", rsr);
        // Each triple is frame index, width, height; other frames stay 16 by 16.
        List<byte[]> sml = blanks(68, new int[][] {{24, 81, 100}, {31, 70, 17}, {32, 90, 12}, {36, 41, 140},
                {38, 56, 112}, {47, 81, 40}, {59, 38, 51}, {60, 40, 20}, {66, 13, 22}});
        // The dialog box's body, tiled behind the menus, help, scores and purchases: a plain tile.
        sml.set(7, png(240, 29, 0xfff0e0c0));
        bank("sml", sml);
        bank("mp", blanks(14, new int[][] {}));
        bank("ee", blanks(19, new int[][] {}));
        bank("pt", blanks(31, new int[][] {}));
        bank("cv", blanks(21, new int[][] {{2, 105, 23}, {8, 90, 180}, {9, 115, 250}}));
        List<byte[]> dt = new ArrayList<>();
        dt.add(endgames(
                "双车错", "3ak4/R8/9/8R/9/9/9/9/9/3K5",
                "马后炮", "4k4/9/4N4/9/9/C8/9/9/8p/3K5",
                "白脸将", "3k5/9/9/9/9/8R/p8/9/9/4K4",
                "卧槽马", "3aka3/8R/9/1N7/9/9/9/9/9/3K5"));
        bank("dt", dt);
        for (String name : new String[] {"04", "06", "r1", "r2"}) {
            // Names starting with r get 200 by 100 images, the others 12 by 12, all transparent.
            write(name + ".png", png(name.startsWith("r") ? 200 : 12, name.startsWith("r") ? 100 : 12));
        }
        for (char c = 'a'; c <= 'p'; c++) {
            write("s_" + c + ".b", sound());
        }
    }

    /**
     * A later sizes entry with the same index overrides an earlier one, and indexes outside 0 to
     * count-1 have no effect.
     */
    static List<byte[]> blanks(int count, int[][] sizes) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int w = 16, h = 16;
            for (int[] s : sizes) {
                if (s[0] == i) {
                    w = s[1];
                    h = s[2];
                }
            }
            frames.add(png(w, h));
        }
        return frames;
    }

    static byte[] png(int w, int h) throws IOException {
        return png(w, h, 0);
    }

    /**
     * The two-argument overload passes 0, which is fully transparent.
     */
    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A TextLines block: count, one length byte per line, the byte size, the UTF-8 text. */
    static byte[] text(String... lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(lines.length);
        // Lengths count chars while the size after them counts UTF-8 bytes, so each Chinese
        // character counts 1 here but 3 in the size.
        for (String line : lines) out.writeByte(line.length());
        byte[] utf = String.join("", lines).getBytes("UTF-8");
        out.writeInt(utf.length);
        out.write(utf);
        return bytes.toByteArray();
    }

    static byte[] endgames(String... pairs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is the number of name and position pairs, rounded down for an odd argument
        // count, though every string is still written with writeUTF's two-byte length prefix.
        out.writeShort(pairs.length / 2);
        for (String s : pairs) out.writeUTF(s);
        return bytes.toByteArray();
    }

    /** Key byte 0, the offset count, the offsets (one past the last frame too), the frames. */
    static void bank(String name, List<byte[]> frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        // One more entry than frames, a leading 0 plus each frame's end, so frame i spans entry i
        // to entry i+1; frames of 10 and 20 bytes give 3, then 0, 10, 30.
        out.writeShort(frames.size() + 1);
        int offset = 0;
        out.writeInt(0);
        for (byte[] f : frames) out.writeInt(offset += f.length);
        for (byte[] f : frames) out.write(f);
        write(name, bytes.toByteArray());
    }

    /** Type byte 0, then a tenth of a second of silent 8 kHz 8-bit mono WAV. */
    static byte[] sound() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 800 one-byte samples at 8000 per second make a tenth of a second.
        int n = 800;
        out.writeByte(0);
        // WAV fields are little-endian while DataOutputStream writes big-endian, hence every
        // reverseBytes.
        out.writeBytes("RIFF");
        // Counts everything after this field: 4 bytes for WAVE, 24 for the fmt chunk, 8 for the
        // data header, then the samples.
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate is 8000 samples times one channel times one byte.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        // In unsigned 8-bit PCM 128 is the midpoint, which is silence.
        for (int i = 0; i < n; i++) out.writeByte(128);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // Overwrites any existing file of that name and needs dir already set by main.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
