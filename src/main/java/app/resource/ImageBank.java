/*
 * Reads a packed image resource made of a key byte, a frame count, one int offset per frame, and
 * the frame bytes, with every stored value shifted by the key. The first loadCount frames are held
 * in memory and can be decoded by index, optionally recoloured with a ChessCanvas theme. Those
 * decoded images go through a least-recently-used cache of cacheSize slots keyed by index and
 * type. Later frames are read in order from the open stream with nextImage or nextStream, or
 * reached by seekTo. getFrameWidth and getFrameHeight read only in-memory frames.
 */
package app.resource;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.core.Logger;
import app.graphics.ImageDecoder;
import app.game.ChessCanvas;

public class ImageBank {
    private String resourcePath;
    private int frameCount = 0;
    private int loadCount = 0;
    private byte[] data;
    private int[] offsets;
    public Image currentImage;

    private DataInputStream stream;
    private int readIndex;

    // 资源初始字节
    private int keyByte = 0;
    // 缓存数量
    private short cacheSize = 0;
    // 缓存相关
    private Image[] cacheImages;
    private short[] cacheKeys;
    private short[] cacheAges;
    private byte[] cacheTypes;

    public ImageBank(String path, int load, int cache) {
        resourcePath = path;
        loadCount = load;
        cacheSize = (short) cache;
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + path));
        readHeader();
    }

    // 读头部
    private void readHeader() {
        try {
            readIndex = 0;
            keyByte = stream.readUnsignedByte();
            // 总帧数
            frameCount = stream.readUnsignedShort() - keyByte;
            // 偏移量
            offsets = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                // Each stored offset has keyByte times its index added. Offsets are relative to
                // the start of the frame data.
                offsets[i] = stream.readInt() - keyByte * i;
            }
            // 从流中读取数据，读取在内存上的数据长度
            if (loadCount <= 0) return;
            // Loading frames 0 to loadCount-1 needs offsets[loadCount], so loadCount must be below
            // frameCount.
            data = new byte[offsets[loadCount]];
            stream.readFully(data);
            // 初始字节
            for (int i = 0; i < data.length; i++) {
                // Byte subtraction wraps modulo 256, which undoes the key shift on each stored
                // byte.
                data[i] -= keyByte;
            }

            if (cacheSize > 0) {
                // 缓存相关
                cacheImages = new Image[cacheSize];
                cacheKeys = new short[cacheSize];
                cacheAges = new short[cacheSize];
                cacheTypes = new byte[cacheSize];
                // 清理缓存
                clearCache();
            }

            // 读取池索引
            readIndex = loadCount;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DataInputStream seekTo(int i) throws IOException {
        // A resource stream cannot rewind, so seeking reopens it from the start.
        close();
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourcePath));
        // The header is 1 key byte, 2 count bytes and 4 bytes per offset; with 10 frames, 43 bytes
        // are skipped before the frame offset.
        stream.skipBytes((frameCount << 2) + 3 + offsets[i]);
        readIndex = i;
        return stream;
    }

    public void close() {
        try {
            // Close failures are ignored, and the stream is dropped either way.
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
    }

    // 获取下一个流
    public DataInputStream nextStream() {
        Logger.logValue("getStream", readIndex);
        // The caller must read exactly one frame from the returned stream, because the index has
        // already advanced.
        readIndex++;
        return stream;
    }

    // 获取下一个图片
    public Image nextImage() {
        try {
            Logger.logValue("loadImageFromRawData", readIndex);
            Image image = null;
            // 分割数据
            int length = offsets[readIndex + 1] - offsets[readIndex];
            // An empty frame yields null but still advances readIndex.
            if (length > 0) {
                byte[] buff = new byte[length];
                stream.readFully(buff);
                for (int i = 0; i < buff.length; i++) {
                    buff[i] -= keyByte;
                }
                image = Image.createImage(buff, 0, buff.length);
                buff = null;
            }
            readIndex++;
            return image;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

// 从缓存中获取图片，若没有，则解码
    private short loadImage(int i, byte b) {
        // A slot is a hit only when both the frame index and the decode type match.
        for (short j = 0; j < cacheSize; j++) {
            if (cacheKeys[j] == i && cacheTypes[j] == b) {
                return j;
            }
        }
        // 从缓存相关获取图片和最大cache值，创建图片
        short regIndex = 0;
        for (short j = 0; j < cacheSize; j++) {
            // After clearCache the ages are always a permutation of 0 to cacheSize-1, so one slot
            // has age 0; it is the least recently used and is replaced.
            if (cacheAges[j] == 0) {
                regIndex = j;
                break;
            }
        }
        cacheImages[regIndex] = decodeImage(i, b);
        cacheKeys[regIndex] = (short) i;
        cacheTypes[regIndex] = b;
        return regIndex;
    }

    // 清理缓存
    public void clearCache() {
        currentImage = null;
        for (short i = 0; i < cacheSize; i++) {
            // Ages start as 0 to cacheSize-1, and key -1 never matches a real frame.
            cacheKeys[i] = -1;
            cacheAges[i] = i;
            cacheTypes[i] = -1;
            cacheImages[i] = null;
        }
    }

    /** 获取图片
     * @param index     第几
     * @param type      类型
     */
    public Image getImage(int index, byte type) {
        return getCachedImage(index, type);
    }

    // 默认解码
    public Image getPlainImage(int index) {
        return getCachedImage(index, (byte) -1);
    }

    private Image getCachedImage(int index, byte b) {
        currentImage = null;
        if (cacheSize > 0) {
            short regIndex = loadImage(index, b);
            short lastAge = cacheAges[regIndex];
            // The used slot gets age cacheSize, and every age above its old value drops by one, so
            // the ages stay a permutation with the newest at cacheSize-1. For example, ages
            // {0,1,2} after using slot 0 become {2,0,1}.
            cacheAges[regIndex] = cacheSize;
            for (short j = 0; j < cacheSize; j++) {
                if (cacheAges[j] > lastAge) {
                    cacheAges[j]--;
                }
            }
            currentImage = cacheImages[regIndex];
        } else {
            currentImage = decodeImage(index, b);
        }
        return currentImage;
    }

    private Image decodeImage(int index, byte type) {
        Image image = null;
        int length, begin;
        try {
            begin = offsets[index];
            length = offsets[index + 1] - offsets[index];
            // An empty frame decodes to null without touching the cache logic.
            if (length == 0) return null;
            // A negative type decodes the stored bytes directly; type 100 goes through
            // ImageDecoder without theme colours.
            if (type < 0) {
                image = Image.createImage(data, begin, length);
            } else {
                byte[] buff = new byte[length];
                System.arraycopy(data, begin, buff, 0, length);
                if(type == 100){
                    image = ImageDecoder.decode(buff);
                    return image;
                }
                // The theme's mode selects the recolouring: one colour pair, colour arrays, or a
                // single target colour; any other mode leaves the image null.
                switch (ChessCanvas.themeList[type].mode) {
                    case 0:
                        image = ImageDecoder.decode(buff,
                                ChessCanvas.themeList[type].fromColor,
                                ChessCanvas.themeList[type].toColor);
                        break;
                    case 1:
                        image = ImageDecoder.decode(buff,
                                ChessCanvas.themeList[type].fromColors,
                                ChessCanvas.themeList[type].toColors);
                        break;
                    case 2:
                        image = ImageDecoder.decode(buff,
                                ChessCanvas.themeList[type].toColor);
                        break;
                }
            }
        } catch (Exception e) {
            // A decode failure is only logged, and null is returned.
            Logger.logEvent("ERR " + resourcePath, "createRawTemp @ " + index);
        }
        return image;
    }

    public int getFrameHeight(int index) {
        if (index >= loadCount) return 0;
        int i = offsets[index];
        // Reads a big-endian int at bytes 20 to 23 of the frame. For a PNG frame this is the
        // height field of the IHDR chunk, and width sits at bytes 16 to 19.
        return (data[i + 23] & 0xFF) | ((data[i + 22] & 0xFF) << 8) | ((data[i + 21] & 0xFF) << 16) | ((data[i + 20] & 0xFF) << 24);
    }

    public int getFrameWidth(int index) {
        if (index >= loadCount) return 0;
        int i = offsets[index];
        return (data[i + 19] & 0xFF) | ((data[i + 18] & 0xFF) << 8) | ((data[i + 17] & 0xFF) << 16) | ((data[i + 16] & 0xFF) << 24);
    }

    // 不声明地重新抛出异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
