/*
 * Stand-in for DexKit's org.luckypray.dexkit.result.MethodData, written for this project; only the
 * members the module reads. The descriptor is "Lpkg/Cls;->name(Args)Ret". The body facts come
 * from the method's dex instructions, in instruction order and with repeats (one entry per
 * instruction). A method that the dex only refers to (declared elsewhere) has modifiers 0 and no
 * body.
 */
package org.luckypray.dexkit.result;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.WideLiteralInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.luckypray.dexkit.wrap.DexMethod;

public final class MethodData {
    private final int modifiers;
    private final String descriptor;
    private final DexIndex index;
    private final DexMethod method;
    private final Method body;
    private List<String> usingStrings;
    private BaseDataList<MethodData> invokes;
    private List<UsingFieldData> usingFields;
    private List<NumberValue> usingNumbers;

    MethodData(DexIndex index, String descriptor, int modifiers, Method body) {
        this.index = index;
        this.modifiers = modifiers;
        this.descriptor = descriptor;
        this.method = new DexMethod(descriptor);
        this.body = body;
    }

    public String getName() {
        return method.getName();
    }

    public List<String> getParamTypeNames() {
        return method.getParamTypeNames();
    }

    public String getReturnTypeName() {
        return method.getReturnTypeName();
    }

    public String getDeclaredClassName() {
        return method.getClassName();
    }

    public int getModifiers() {
        return modifiers;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public ClassData getDeclaredClass() {
        return index.classOrReference(method.getClassName());
    }

    public BaseDataList<MethodData> getInvokes() {
        scanBody();
        return invokes;
    }

    public List<UsingFieldData> getUsingFields() {
        scanBody();
        return usingFields;
    }

    public List<String> getUsingStrings() {
        if (usingStrings == null) {
            List<String> strings = new ArrayList<>();
            for (Instruction instruction : instructions()) {
                if (instruction instanceof ReferenceInstruction
                        && ((ReferenceInstruction) instruction).getReference() instanceof StringReference string) {
                    strings.add(string.getString());
                }
            }
            usingStrings = strings;
        }
        return usingStrings;
    }

    /** Methods of the dex whose bodies invoke this one, each once. */
    public BaseDataList<MethodData> getCallers() {
        return new BaseDataList<>(index.callers(descriptor));
    }

    /** Literals of the const instructions in the body. */
    public List<NumberValue> getUsingNumbers() {
        scanBody();
        return usingNumbers;
    }

    Iterable<? extends Instruction> instructions() {
        MethodImplementation implementation = body == null ? null : body.getImplementation();
        return implementation == null ? List.of() : implementation.getInstructions();
    }

    private void scanBody() {
        if (invokes != null) {
            return;
        }
        BaseDataList<MethodData> calls = new BaseDataList<>();
        List<UsingFieldData> fields = new ArrayList<>();
        List<NumberValue> numbers = new ArrayList<>();
        for (Instruction instruction : instructions()) {
            if (instruction instanceof ReferenceInstruction) {
                Reference reference = ((ReferenceInstruction) instruction).getReference();
                if (reference instanceof MethodReference called) {
                    calls.add(index.method(called));
                } else if (reference instanceof FieldReference field) {
                    fields.add(new UsingFieldData(index.field(field)));
                }
            } else if (instruction instanceof WideLiteralInstruction literal
                    && instruction.getOpcode().name.startsWith("const")) {
                numbers.add(new NumberValue(literal.getWideLiteral()));
            }
        }
        usingFields = fields;
        usingNumbers = numbers;
        invokes = calls;
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
