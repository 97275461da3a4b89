// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

/** Decodes an Ogg Vorbis stream with JOrbis, one packet per chunk, as interleaved float samples. */
public class JOrbisAudioStream implements AutoCloseable {
    private static final int READ_SIZE = 4096;

    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dsp = new DspState();
    private final Block block = new Block(dsp);
    private final AudioFormat format;
    private boolean streamStarted;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        sync.init();
        info.init();
        Comment comment = new Comment();
        comment.init();
        // The first three packets are the identification, comment and setup headers.
        for (int i = 0; i < 3; i++) {
            if (!nextPacket()) {
                throw new IOException("Ogg Vorbis stream ends inside its headers");
            }
            if (info.synthesis_headerin(comment, packet) < 0) {
                throw new IOException("Not an Ogg Vorbis stream");
            }
        }
        dsp.synthesis_init(info);
        block.init(dsp);
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    public AudioFormat getFormat() {
        return format;
    }

    /**
     * Decodes the next packet and hands its samples, interleaved, to the consumer.
     * @return false once the stream has ended (no samples are handed then)
     */
    public boolean readChunk(FloatConsumer output) throws IOException {
        if (!nextPacket()) {
            return false;
        }
        if (block.synthesis(packet) == 0) {
            dsp.synthesis_blockin(block);
        }
        float[][][] pcm = new float[1][][];
        int[] offsets = new int[info.channels];
        int samples;
        while ((samples = dsp.synthesis_pcmout(pcm, offsets)) > 0) {
            for (int i = 0; i < samples; i++) {
                for (int c = 0; c < info.channels; c++) {
                    output.accept(pcm[0][c][offsets[c] + i]);
                }
            }
            dsp.synthesis_read(samples);
        }
        return true;
    }

    private boolean nextPacket() throws IOException {
        while (true) {
            if (streamStarted) {
                int result = stream.packetout(packet);
                if (result == 1) {
                    return true;
                }
                // A gap is skipped here, while Minecraft's decoder throws an IllegalStateException
                // on one.
                if (result == -1) {
                    continue; // a gap in the data; take the next packet
                }
            }
            if (!nextPage()) {
                return false;
            }
            if (!streamStarted) {
                stream.init(page.serialno());
                streamStarted = true;
            }
            stream.pagein(page);
        }
    }

    private boolean nextPage() throws IOException {
        while (true) {
            int result = sync.pageout(page);
            if (result == 1) {
                return true;
            }
            // A lost sync (-1) just loops on here, while Minecraft's decoder throws an
            // IllegalStateException.
            if (result == 0) {
                int index = sync.buffer(READ_SIZE);
                int read = input.read(sync.data, index, READ_SIZE);
                if (read <= 0) {
                    return false;
                }
                sync.wrote(read);
            }
        }
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
