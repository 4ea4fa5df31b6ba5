import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Build-time helper, run by exec-maven-plugin in generate-sources as
 * `java tools/SourceSet.java SRC EXCLUDES OUT`: lays OUT anew as hard links (copies where links fail)
 * of every file under SRC except the paths, relative to the project root, listed in EXCLUDES
 * (one a line; blank lines and lines starting with # are skipped). Kotlin and javac compile OUT.
 */
public class SourceSet {
  public static void main(String[] args) throws IOException {
    Path src = Paths.get(args[0]), out = Paths.get(args[2]);
    Set<String> skip = new HashSet<>();
    for (String l : Files.readAllLines(Paths.get(args[1]))) {
      l = l.trim();
      if (!l.isEmpty() && !l.startsWith("#")) skip.add(l);
    }
    if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) {
      s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    Path root = Paths.get("").toAbsolutePath();
    int n = 0;
    try (Stream<Path> s = Files.walk(src)) {
      for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        if (skip.contains(root.relativize(p.toAbsolutePath()).toString())) continue;
        Path t = out.resolve(src.relativize(p).toString());
        Files.createDirectories(t.getParent());
        try { Files.createLink(t, p); } catch (IOException | UnsupportedOperationException e) { Files.copy(p, t); }
        n++;
      }
    }
    System.out.printf("[SourceSet] %d files from %s, %d listed out%n", n, src, skip.size());
  }
}
