package net.valreren.functionaltvs.media.resolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaFormat;
import net.valreren.functionaltvs.media.MediaSource;

/**
 * Resolves through a user-configured command, with {@code {url}} and
 * {@code {maxHeight}} substituted in each part. Whatever it prints on stdout
 * becomes the stream URL(s) — a single URL, or a title line followed by one URL
 * per stream (video first, then audio).
 */
public final class CommandResolver implements ExternalResolver {
	public static final CommandResolver INSTANCE = new CommandResolver();

	private CommandResolver() {
	}

	@Override
	public String id() {
		return "command";
	}

	@Override
	public boolean isAvailable(String providerId, ResolveContext context) {
		return context.hasResolverCommand();
	}

	@Override
	public Optional<MediaSource> resolve(String providerId, URI original, ResolveContext context)
			throws MediaException {
		List<String> command = new ArrayList<>(context.resolverCommand().size());
		for (String part : context.resolverCommand()) {
			// The max height is clamped to at least 144, so a zero or negative setting substitutes
			// 144.
			command.add(part.replace("{url}", original.toString())
					.replace("{maxHeight}", Integer.toString(Math.max(144, context.maxHeight()))));
		}

		String stdout = run(command, context.resolverTimeoutSeconds());

		List<String> lines = stdout.lines().map(String::trim).filter(s -> !s.isEmpty()).toList();
		if (lines.isEmpty()) {
			throw new MediaException("media.functionaltvs.error.resolver_failed", "Resolver produced no output",
					"no output");
		}

		// First line is the title only when the command printed more than one line.
		String title = lines.size() >= 2 ? lines.get(0) : null;
		List<String> urls = new ArrayList<>();
		// Every remaining line is split on whitespace and any token starting with "http" counts;
		// the first is the stream, the second the audio, and any further ones are ignored.
		for (int i = lines.size() >= 2 ? 1 : 0; i < lines.size(); i++) {
			for (String u : lines.get(i).split("\\s+")) {
				if (u.startsWith("http")) {
					urls.add(u);
				}
			}
		}
		if (urls.isEmpty()) {
			throw new MediaException("media.functionaltvs.error.resolver_failed", "Resolver returned no URL", "no URL");
		}
		try {
			URI stream = new URI(urls.get(0));
			URI audio = urls.size() > 1 ? new URI(urls.get(1)) : null;
			// Format stays UNKNOWN; callers may probe the stream to decide it.
			return Optional.of(new MediaSource(original.toString(), stream, audio, MediaFormat.UNKNOWN,
					providerId, title, Map.of(), false));
		} catch (URISyntaxException e) {
			throw new MediaException("media.functionaltvs.error.resolver_failed", "Resolver returned an invalid URL",
					"invalid URL");
		}
	}

	/**
	 * Runs a resolver command and returns its stdout; a start failure, timeout or non-zero exit
	 * becomes the matching error key, with stderr's last line as the reason.
	 */
	static String run(List<String> command, int timeoutSeconds) throws MediaException {
		Process process;
		try {
			// stderr is drained separately so chatty logging can't block the child.
			process = new ProcessBuilder(command).redirectErrorStream(false).start();
		} catch (IOException e) {
			throw new MediaException("media.functionaltvs.error.resolver_missing",
					"Could not start resolver command '" + command.get(0) + "': " + e.getMessage(),
					e, command.get(0));
		}

		String stdout;
		String stderr;
		try {
			try {
				// Closing stdin tells a child that reads input there is at end of file instead of
				// waiting forever.
				process.getOutputStream().close();
			} catch (IOException ignored) {
			}
			StreamDrain out = new StreamDrain(process.getInputStream());
			StreamDrain err = new StreamDrain(process.getErrorStream());
			out.start();
			err.start();
			// On timeout the child is killed and the drain threads are left to end when their
			// pipes close.
			if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new MediaException("media.functionaltvs.error.resolver_timeout", "Resolver timed out");
			}
			// Joins are bounded to two seconds each, so a grandchild holding the pipe open cannot
			// hang the caller.
			out.join(2000);
			err.join(2000);
			stdout = out.text();
			stderr = err.text();
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new MediaException("media.functionaltvs.error.cancelled", "Cancelled");
		}

		if (process.exitValue() != 0) {
			// The failure reason prefers stderr, falls back to stdout, and keeps only the last
			// non-blank line.
			String reason = lastLine(stderr.isBlank() ? stdout : stderr);
			throw new MediaException("media.functionaltvs.error.resolver_failed",
					"Resolver failed: " + reason, reason);
		}

		return stdout;
	}

	private static String lastLine(String text) {
		List<String> lines = text.lines().map(String::trim).filter(s -> !s.isEmpty()).toList();
		if (lines.isEmpty()) {
			return "unknown error";
		}
		String last = lines.get(lines.size() - 1);
		// Long lines are cut to 157 characters plus "...", 160 in all.
		return last.length() > 160 ? last.substring(0, 157) + "..." : last;
	}

	/** Drains a process pipe into a bounded buffer without blocking it. */
	private static final class StreamDrain extends Thread {
		private final InputStream in;
		private final StringBuilder sb = new StringBuilder();

		StreamDrain(InputStream in) {
			super("FunctionalTVs-resolver-io");
			this.in = in;
			setDaemon(true);
		}

		@Override
		public void run() {
			// The reader keeps a character whose bytes span two pipe reads whole.
			try (Reader s = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				char[] buf = new char[4096];
				int n;
				while ((n = s.read(buf)) > 0) {
					// Once about a million chars are stored, later chunks are still read but
					// discarded, so the child never blocks on a full pipe.
					if (sb.length() < 1_000_000) {
						sb.append(buf, 0, n);
					}
				}
			} catch (IOException ignored) {
			}
		}

		String text() {
			return sb.toString();
		}
	}
}
