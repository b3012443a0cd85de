/*
 * The dex reader behind the DexKit stand-in, written for this project. It loads every
 * classes*.dex of an APK or jar (classes.dex, classes2.dex, ... in that order; a bare .dex file
 * also works) with dexlib2 and keeps their class definitions by Java type name, the first
 * definition of a name winning as in a class loader. Members are read from the dex when first
 * asked for.
 */
package org.luckypray.dexkit.result;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.luckypray.dexkit.wrap.DexClass;

public final class DexIndex {
    private static final Pattern DEX_ENTRY = Pattern.compile("classes(\\d*)\\.dex");

    private Map<String, ClassData> classes = new LinkedHashMap<>();
    private Map<String, List<MethodData>> callers;

    public DexIndex(String path) throws IOException {
        for (DexBackedDexFile dex : load(new File(path))) {
            for (ClassDef def : dex.getClasses()) {
                String name = DexClass.typeName(def.getType());
                classes.putIfAbsent(name, new ClassData(this, name, def));
            }
        }
    }

    private static List<DexBackedDexFile> load(File file) throws IOException {
        List<DexBackedDexFile> dexes = new ArrayList<>();
        byte[] head;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            head = in.readNBytes(4);
        }
        if (Arrays.equals(head, new byte[]{'d', 'e', 'x', '\n'})) {
            dexes.add(new DexBackedDexFile(null, Files.readAllBytes(file.toPath())));
            return dexes;
        }
        try (ZipFile zip = new ZipFile(file)) {
            List<? extends ZipEntry> entries = zip.stream()
                    .filter(entry -> DEX_ENTRY.matcher(entry.getName()).matches())
                    .sorted(Comparator.comparingInt(DexIndex::dexNumber))
                    .toList();
            for (ZipEntry entry : entries) {
                try (InputStream in = zip.getInputStream(entry)) {
                    dexes.add(new DexBackedDexFile(null, in.readAllBytes()));
                }
            }
        }
        return dexes;
    }

    private static int dexNumber(ZipEntry entry) {
        Matcher matcher = DEX_ENTRY.matcher(entry.getName());
        matcher.matches();
        return matcher.group(1).isEmpty() ? 1 : Integer.parseInt(matcher.group(1));
    }

    /** Every class defined in the dex files, in dex order. */
    public Collection<ClassData> classes() {
        return open().values();
    }

    /** The class defined in the dex files under this Java type name, or null. */
    public ClassData classData(String typeName) {
        return open().get(typeName);
    }

    public void close() {
        classes = null;
        callers = null;
    }

    private Map<String, ClassData> open() {
        if (classes == null) {
            throw new IllegalStateException("DexKitBridge is closed");
        }
        return classes;
    }

    ClassData classOrReference(String typeName) {
        ClassData data = open().get(typeName);
        return data != null ? data : new ClassData(this, typeName, null);
    }

    MethodData method(MethodReference reference) {
        String descriptor = descriptor(reference);
        ClassData owner = open().get(DexClass.typeName(reference.getDefiningClass()));
        MethodData data = owner == null ? null : owner.method(descriptor);
        return data != null ? data : new MethodData(this, descriptor, 0, null);
    }

    FieldData field(FieldReference reference) {
        String descriptor = descriptor(reference);
        ClassData owner = open().get(DexClass.typeName(reference.getDefiningClass()));
        FieldData data = owner == null ? null : owner.field(descriptor);
        return data != null ? data : new FieldData(descriptor, 0);
    }

    /** "Lpkg/Cls;->name(Args)Ret", as DexKit writes it. */
    static String descriptor(MethodReference method) {
        return method.getDefiningClass() + "->" + method.getName() + "(" + String.join("", method.getParameterTypes())
                + ")" + method.getReturnType();
    }

    /** "Lpkg/Cls;->name:Type", as DexKit writes it. */
    static String descriptor(FieldReference field) {
        return field.getDefiningClass() + "->" + field.getName() + ":" + field.getType();
    }

    /** Methods whose bodies invoke the method with this descriptor; built over all bodies once. */
    List<MethodData> callers(String descriptor) {
        if (callers == null) {
            Map<String, List<MethodData>> map = new HashMap<>();
            for (ClassData type : classes()) {
                for (MethodData caller : type.getMethods()) {
                    for (Instruction instruction : caller.instructions()) {
                        if (instruction instanceof ReferenceInstruction
                                && ((ReferenceInstruction) instruction).getReference() instanceof MethodReference called) {
                            List<MethodData> list = map.computeIfAbsent(
                                    descriptor(called), key -> new ArrayList<>());
                            if (list.isEmpty() || list.get(list.size() - 1) != caller) {
                                list.add(caller);
                            }
                        }
                    }
                }
            }
            callers = map;
        }
        return callers.getOrDefault(descriptor, List.of());
    }
}
