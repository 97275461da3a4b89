package net.valreren.functionaltvs.media.resolver;

import java.util.List;

import net.valreren.functionaltvs.media.http.HttpSettings;
import net.valreren.functionaltvs.media.tools.ToolSet;

import org.jetbrains.annotations.Nullable;

/**
 * What resolving may use: the HTTP limits, the wanted picture height, the user's resolver
 * command, the Piped API instance, the resolver timeout and the external tools found.
 *
 * @param resolverForUnknownPages whether web pages and unknown links go to the command / yt-dlp
 * @param pipedApiInstance        base URL of a Piped API instance; blank means none
 * @param wantVideo               false when only sound is wanted (boombox)
 */
public record ResolveContext(HttpSettings http,
		int maxHeight,
		List<String> resolverCommand,
		boolean resolverForUnknownPages,
		String pipedApiInstance,
		int resolverTimeoutSeconds,
		boolean wantVideo,
		@Nullable ToolSet tools) {

	/**
	 * An empty command, or one whose first entry is blank (what the config's new-element supplier
	 * gives), means none is set.
	 */
	public boolean hasResolverCommand() {
		// For example, [""] means no command is set, while ["yt-dlp"] means one is.
		return !resolverCommand.isEmpty() && !resolverCommand.get(0).isBlank();
	}

	public boolean hasFfmpeg() {
		// Without a tool set there is never ffmpeg.
		return tools != null && tools.hasFfmpeg();
	}
}
