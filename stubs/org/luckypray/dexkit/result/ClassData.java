/*
 * Stand-in for DexKit's org.luckypray.dexkit.result.ClassData, written for this project; only the
 * members the module reads. A class that the dex only refers to (a superclass, interface or
 * declaring class defined elsewhere) has its name, modifiers 0 and no members.
 */
package org.luckypray.dexkit.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.luckypray.dexkit.wrap.DexClass;

/**
 * Wraps one dexlib2 class definition, or none for a class the dex only refers to; methods and
 * fields are first read into maps keyed by descriptor when asked for and then kept, while
 * getSuperClass and getInterfaces look their names up in the DexIndex again on each call.
 */
public final class ClassData {
    private final int modifiers;
    private final DexIndex index;
    private final DexClass type;
    private final ClassDef def;
    private Map<String, MethodData> methods;
    private Map<String, FieldData> fields;

    ClassData(DexIndex index, String typeName, ClassDef def) {
        this.index = index;
        this.type = new DexClass(typeName);
        this.def = def;
        this.modifiers = def == null ? 0 : def.getAccessFlags();
    }

    public String getName() {
        return type.getTypeName();
    }

    public int getModifiers() {
        return modifiers;
    }

    public BaseDataList<MethodData> getMethods() {
        return new BaseDataList<>(methodMap().values());
    }

    public BaseDataList<FieldData> getFields() {
        return new BaseDataList<>(fieldMap().values());
    }

    /** The superclass, fetched when asked for. */
    public ClassData getSuperClass() {
        String superclass = def == null ? null : def.getSuperclass();
        return superclass == null ? null : index.classOrReference(DexClass.typeName(superclass));
    }

    public List<ClassData> getInterfaces() {
        List<ClassData> interfaces = new ArrayList<>();
        if (def != null) {
            for (String name : def.getInterfaces()) {
                interfaces.add(index.classOrReference(DexClass.typeName(name)));
            }
        }
        return interfaces;
    }

    /** The declared method with this descriptor, or null. */
    MethodData method(String descriptor) {
        return methodMap().get(descriptor);
    }

    /** The declared field with this descriptor, or null. */
    FieldData field(String descriptor) {
        return fieldMap().get(descriptor);
    }

    private Map<String, MethodData> methodMap() {
        if (methods == null) {
            Map<String, MethodData> map = new LinkedHashMap<>();
            if (def != null) {
                for (Method method : def.getMethods()) {
                    String descriptor = DexIndex.descriptor(method);
                    map.put(descriptor, new MethodData(index, descriptor, method.getAccessFlags(), method));
                }
            }
            methods = map;
        }
        return methods;
    }

    private Map<String, FieldData> fieldMap() {
        if (fields == null) {
            Map<String, FieldData> map = new LinkedHashMap<>();
            if (def != null) {
                for (Field field : def.getFields()) {
                    String descriptor = DexIndex.descriptor(field);
                    map.put(descriptor, new FieldData(descriptor, field.getAccessFlags()));
                }
            }
            fields = map;
        }
        return fields;
    }

    @Override
    public String toString() {
        return type.getTypeName();
    }
}
