/*
 * Stand-in for a sound card, for machines that have none (a CI box): one mixer with a silent
 * audio line that takes the samples at the pace of their format and drops them. Java Sound lists
 * it after the machine's own devices, so MicroEmulator's MIDI player (the game's music) can run
 * anywhere; where a real sound card exists, that one plays.
 */
package stubs.sound;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "no sound card: the samples are dropped", "1") {
	};
	static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO)
			throw new IllegalArgumentException(info.toString());
		return (Mixer) create(Mixer.class, new Handler() {
			Object answer(String name, Object[] args) {
				if (name.equals("getMixerInfo"))
					return INFO;
				if (name.equals("getLineInfo"))
					return new Line.Info(Mixer.class);
				if (name.equals("getSourceLineInfo"))
					return new Line.Info[] {LINE};
				if (name.equals("isLineSupported"))
					return LINE.matches((Line.Info) args[0]);
				if (name.equals("getMaxLines"))
					return -1;
				if (name.equals("getLine"))
					return create(SourceDataLine.class, new SilentLine());
				return NONE;
			}
		});
	}

	static Object create(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {type}, handler);
	}

	/** Answers a call by name; NONE leaves the answer to the return type (false, 0, empty or null). */
	abstract static class Handler implements InvocationHandler {
		static final Object NONE = new Object();
		boolean open;

		abstract Object answer(String name, Object[] args) throws Exception;

		public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			String name = method.getName();
			if (name.equals("open"))
				open = true;
			else if (name.equals("close"))
				open = false;
			else if (name.equals("isOpen"))
				return open;
			else if (name.equals("equals"))
				return proxy == args[0];
			else if (name.equals("hashCode"))
				return System.identityHashCode(proxy);
			Object answer = answer(name, args);
			if (answer != NONE)
				return answer;
			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return false;
			if (type == int.class)
				return 0;
			if (type == long.class)
				return 0L;
			if (type == float.class)
				return 0f;
			if (type.isArray())
				return Array.newInstance(type.getComponentType(), 0);
			return name.equals("toString") ? "silent " + type.getSimpleName() : null;
		}
	}

	/** The line: write() waits as long as the samples would play, then drops them. */
	static class SilentLine extends Handler {
		AudioFormat format = LINE.getFormats()[0];
		boolean running;
		long frames;

		Object answer(String name, Object[] args) throws Exception {
			if (name.equals("open") && args != null)
				format = (AudioFormat) args[0];
			else if (name.equals("start"))
				running = true;
			else if (name.equals("stop"))
				running = false;
			else if (name.equals("isRunning") || name.equals("isActive"))
				return running;
			else if (name.equals("getFormat"))
				return format;
			else if (name.equals("getLineInfo"))
				return LINE;
			else if (name.equals("getBufferSize") || name.equals("available"))
				return (int) format.getFrameRate() / 10 * format.getFrameSize();
			else if (name.equals("getLongFramePosition"))
				return frames;
			else if (name.equals("getFramePosition"))
				return (int) frames;
			else if (name.equals("write")) {
				int count = (Integer) args[2] / format.getFrameSize();
				frames += count;
				Thread.sleep((long) (count * 1000 / format.getFrameRate()));
				return args[2];
			}
			return NONE;
		}
	}
}
