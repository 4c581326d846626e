import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the Android libraries (AARs) as an app build would: the classes of each one's
 * classes.jar and libs/*.jar go to the class folder, and each library gets its R class from its
 * R.txt, with one id for each resource name across all libraries and styleable arrays pointing at
 * those attribute ids.
 * Usage: java build/UnpackAars.java AAR_DIR CLASS_DIR R_DIR
 */
public class UnpackAars {
	public static void main(String[] args) throws IOException {
		Path aarDir = Path.of(args[0]), classDir = Path.of(args[1]), outDir = Path.of(args[2]);
		// Maps type/name to its id; a name declared by two libraries gets the same id.
		Map<String, Integer> ids = new LinkedHashMap<>();
		Map<String, Integer> typeIndex = new LinkedHashMap<>();
		// Maps each package to its R.txt lines; AARs that share a package add to one list and so
		// get one R class.
		Map<String, List<String>> libraries = new LinkedHashMap<>();
		Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
		List<Path> aars;
		// Sorting fixes the order in which ids are handed out, so the same set of AARs always
		// yields the same ids.
		try (Stream<Path> s = Files.list(aarDir)) { aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().toList(); }
		for (Path aar : aars) {
			String manifest = "", rtxt = "";
			try (ZipFile zip = new ZipFile(aar.toFile())) {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					String name = entry.getName();
					if (name.equals("AndroidManifest.xml")) manifest = read(zip.getInputStream(entry));
					else if (name.equals("R.txt")) rtxt = read(zip.getInputStream(entry));
					else if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) unjar(zip.getInputStream(entry), classDir);
				}
			}
			Matcher m = pkg.matcher(manifest);
			// A library with no package in its manifest or no R.txt gets no R class, though its
			// classes were already copied above.
			if (!m.find() || rtxt.isEmpty()) continue;
			List<String> lines = List.of(rtxt.split("\n"));
			libraries.computeIfAbsent(m.group(1), k -> new ArrayList<>()).addAll(lines);
			for (String line : lines) {
				String[] p = line.trim().split(" ");
				// Arrays and styleable indices take no id; lines with fewer than four fields, such
				// as blank lines, are skipped.
				if (p.length < 4 || p[0].equals("int[]") || p[1].equals("styleable")) continue;
				int t = typeIndex.computeIfAbsent(p[1], k -> typeIndex.size() + 1);
				// ids.size() is read before the put, so the low bits count entries across all
				// types. For example, a first entry attr/a, with attr as type 1, gets 0x7e010000,
				// and a following string/b, as type 2, gets 0x7e020001.
				ids.computeIfAbsent(p[1] + "/" + p[2], k -> 0x7e000000 | (t << 16) | ids.size());
			}
		}
		for (Map.Entry<String, List<String>> lib : libraries.entrySet()) {
			Map<String, StringBuilder> classes = new LinkedHashMap<>();
			Map<String, String[]> arrays = new LinkedHashMap<>();
			List<String[]> indices = new ArrayList<>();
			for (String line : lib.getValue()) {
				String[] p = line.trim().split(" ");
				if (p.length < 4) continue;
				// For a line like "int[] styleable View { 0x0, 0x7e010000 }", the text between the
				// braces is split on commas into element strings.
				if (p[0].equals("int[]")) arrays.put(p[2], line.substring(line.indexOf('{') + 1, line.indexOf('}')).trim().split("\\s*,\\s*"));
				else if (p[1].equals("styleable")) indices.add(p);
				else classes.computeIfAbsent(p[1], k -> new StringBuilder()).append(String.format("    public static final int %s = 0x%08x;%n", p[2], ids.get(p[1] + "/" + p[2])));
			}
			StringBuilder styleable = new StringBuilder();
			for (String[] p : indices) {
				// Takes the longest array name that prefixes the entry followed by an underscore,
				// so with arrays A and A_B the entry A_B_c goes to A_B.
				String array = arrays.keySet().stream().filter(a -> p[2].startsWith(a + "_")).max((a, b) -> a.length() - b.length()).orElse(null);
				int i = Integer.parseInt(p[3]);
				// Only elements that are still 0 are replaced; an index past the array's end, or
				// no matching array, leaves the array as it is.
				if (array != null && i < arrays.get(array).length && Integer.decode(arrays.get(array)[i]) == 0) {
					// The attribute name is what follows the array name and its underscore; an
					// attribute that no library declared stays 0.
					Integer attr = ids.get("attr/" + p[2].substring(array.length() + 1));
					arrays.get(array)[i] = String.format("0x%08x", attr == null ? 0 : attr);
				}
				styleable.append(String.format("    public static final int %s = %s;%n", p[2], p[3]));
			}
			for (Map.Entry<String, String[]> a : arrays.entrySet())
				styleable.append(String.format("    public static final int[] %s = { %s };%n", a.getKey(), String.join(", ", a.getValue())));
			// Added last, so styleable is always the final nested class, even when it is empty.
			classes.put("styleable", styleable);
			StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
			for (Map.Entry<String, StringBuilder> c : classes.entrySet())
				src.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
			Path out = outDir.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
			Files.createDirectories(out.getParent());
			Files.writeString(out, src.append("}\n").toString());
		}
	}

	static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	static void unjar(InputStream in, Path classDir) throws IOException {
		ZipInputStream jar = new ZipInputStream(in);
		for (ZipEntry e; (e = jar.getNextEntry()) != null;) {
			if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
			Path out = classDir.resolve(e.getName());
			Files.createDirectories(out.getParent());
			// Copies only the current entry's bytes; REPLACE_EXISTING lets a later jar's file
			// overwrite the same path from an earlier jar.
			Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
