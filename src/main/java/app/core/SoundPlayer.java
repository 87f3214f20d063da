/*
 * Plays one sound clip loaded from a resource named after the filename plus ".b". The first byte
 * of that resource picks the audio format and the rest is the clip itself, which is copied into
 * memory and wrapped in a MIDP Player. Callers construct the player, call prepare to realize,
 * prefetch and set the volume from AppState.volume, and then call playOnce or playLoop. Checked
 * exceptions from the media API are rethrown unchecked through sneakyThrow.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    private Player player;
    private byte[] data;

    public SoundPlayer(String filename){
        try {
            // get File
            InputStream is = "".getClass().getResourceAsStream("/" + filename + ".b");
            // The first byte is a format code; the switch below maps the codes 0 to 3 to MIME
            // types.
            int type = is.read();
            // The rest of the stream, read to its end.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Collects every remaining byte, 1024 at a time, until read returns -1 at the end of
            // the stream.
            for (int n = is.read(chunk); n > 0; n = is.read(chunk)) {
                bytes.write(chunk, 0, n);
            }
            data = bytes.toByteArray();
            is.close();
            is = null;

            ByteArrayInputStream bais = new ByteArrayInputStream(data);

            // Any code other than 0 to 3 leaves player null, so prepare returns false and stop
            // does nothing.
            switch (type) {
                case 0:
                    // Wav
                    player = Manager.createPlayer(bais, "audio/x-wav");
                    break;
                case 1:
                    // Midi
                    player = Manager.createPlayer(bais, "audio/midi");
                    break;
                case 2:
                    // Amr
                    player = Manager.createPlayer(bais, "audio/amr");
                    break;
                case 3:
                    // Mp3
                    player = Manager.createPlayer(bais, "audio/mpeg");
                    break;
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean prepare(){
        if(player == null) return false;
        try {
            player.realize();
            player.prefetch();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        // The volume control may not exist, so the level is applied only when one is returned.
        VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
        if(vc != null) vc.setLevel(AppState.volume);
        return true;
    }

    public void stop(){
        if(player == null) return;
        try {
            player.stop();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean playLoop(){
        // A loop count of 10000 makes start repeat the clip that many times.
        player.setLoopCount(10000);
        try {
            player.start();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return true;
    }

    public boolean playOnce(){
        player.setLoopCount(1);
        try {
            player.start();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return true;
    }

    // 不声明地重新抛出异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked at runtime, so t is thrown unchanged; the declared
        // RuntimeException return lets callers write "throw sneakyThrow(t)".
        throw (T) t;
    }
}
