/*
 * Holds packet data, a presentation time in ms and a keyframe flag.
 */
package net.valreren.functionaltvs.media.mp4;

import java.nio.ByteBuffer;

public record MediaPacket(ByteBuffer data, long ptsMs, boolean keyframe) {
}
