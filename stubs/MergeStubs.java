/*
 * Build step, not part of the library: Robolectric loads android.* classes from its android-all
 * jar, so the e-ink framework stand-in's added members (stubs/src/android) are missing there at
 * run time. This writes a copy of android-all in which each class that the stand-in also declares
 * gains the stand-in's fields and methods that it lacks (constructors aside).
 * Arguments: the folder of the compiled stand-in, the copy to write.
 */

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public class MergeStubs {
    public static void main(String[] args) throws Exception {
        Path classes = Paths.get(args[0]);
        Path copy = Paths.get(args[1]);
        String androidAll = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> new File(p).getName().equals(copy.getFileName().toString()))
                .findFirst().orElseThrow(() -> new IllegalStateException("android-all not on the class path"));
        Files.createDirectories(copy.getParent());
        Files.copy(Paths.get(androidAll), copy, StandardCopyOption.REPLACE_EXISTING);
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + copy.toUri()), Collections.emptyMap());
             Stream<Path> stubs = Files.walk(classes.resolve("android"))) {
            for (Path stub : (Iterable<Path>) stubs.filter(p -> p.toString().endsWith(".class"))::iterator) {
                Path target = jar.getPath(classes.relativize(stub).toString().replace(File.separatorChar, '/'));
                if (Files.exists(target)) {
                    Files.write(target, merge(Files.readAllBytes(target), Files.readAllBytes(stub)));
                    System.out.println("merged " + target);
                }
            }
        }
    }

    private static byte[] merge(byte[] original, byte[] stub) {
        ClassNode into = read(original);
        ClassNode from = read(stub);
        for (FieldNode f : from.fields) {
            if (into.fields.stream().noneMatch(g -> g.name.equals(f.name))) {
                into.fields.add(f);
            }
        }
        for (MethodNode m : from.methods) {
            if (!m.name.startsWith("<") && into.methods.stream().noneMatch(n -> n.name.equals(m.name) && n.desc.equals(m.desc))) {
                into.methods.add(m);
            }
        }
        ClassWriter writer = new ClassWriter(0);
        into.accept(writer);
        return writer.toByteArray();
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }
}
