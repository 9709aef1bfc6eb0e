import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs each folder of plain files into one resource pack, as app.ui.ResourcePack
 * reads it. Header of three big-endian ints (total length, index length, entry count); per entry
 * in the index an int length, the file name and '\r'; then the files' bytes in index order.
 * Arguments come in pairs: the folder, then the pack file to write.
 */
public class PackBuilder {
	public static void main(String[] args) throws Exception {
		for (int a = 0; a + 1 < args.length; a += 2) {
			File[] files = new File(args[a]).listFiles();
			Arrays.sort(files);
			ByteArrayOutputStream index = new ByteArrayOutputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream indexOut = new DataOutputStream(index);
			for (File file : files) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				// ResourcePack keeps entry lengths in a short.
				if (bytes.length >= 32768)
					throw new IllegalArgumentException(file + " is 32 KB or more");
				indexOut.writeInt(bytes.length);
				indexOut.writeBytes(file.getName());
				indexOut.writeByte('\r');
				data.write(bytes);
			}
			File out = new File(args[a + 1]);
			out.getParentFile().mkdirs();
			try (DataOutputStream pack = new DataOutputStream(new FileOutputStream(out))) {
				pack.writeInt(12 + index.size() + data.size());
				pack.writeInt(index.size());
				pack.writeInt(files.length);
				index.writeTo(pack);
				data.writeTo(pack);
			}
		}
	}
}
