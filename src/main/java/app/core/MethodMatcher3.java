/*
 * Predicate over DexKit search data whose test is selected by the kind byte, with its two Object
 * fields filled by the creator and cast by each branch. Kinds 0 and 1 check a MethodData candidate
 * against a stored template method, and both return a Boolean. The default kind passes a text
 * query to LicensesActivity.matchesQuery and returns that result.
 */
package app.core;

import android.view.View;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.renvezo.appbatterytools.LicensesActivity;

import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.UsingFieldData;

public final class MethodMatcher3 implements Function {
    public final byte kind;

    public Object reference;
    public Object methodTemplate;

    public MethodMatcher3(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object matches(Object data) {
        switch (this.kind) {
            case 0: {
                String paramType = (String) this.reference;
                MethodData templateMethod = (MethodData) this.methodTemplate;
                MethodData candidate = (MethodData) data;

                boolean isMatch = false;

                // Kind 0 accepts a candidate only when all of these hold: its c().c equals the
                // descriptor built from the stored type name, its c().d equals the template's
                // c().d, it is not static, and its f() contains both listener error strings.
                boolean validParam = Equality.isEqual(candidate.c().c, ColorMath.descriptorOf(paramType));
                if (validParam) {
                    boolean matchesReturnType = Equality.isEqual(candidate.c().d, templateMethod.c().d);
                    if (matchesReturnType) {
                        int modifiers = candidate.c;
                        if (!Modifier.isStatic(modifiers) && candidate.f().containsAll(FixedSizeLists.asList(new String[]{"Listener must not be null", "Listener type must not be empty"}))) {
                            isMatch = true;
                        }
                    }
                }
                return isMatch;
            }
            case 1: {
                MethodData templateMethod = (MethodData) this.methodTemplate;
                FieldData targetField = (FieldData) this.reference;
                MethodData candidate = (MethodData) data;

                boolean result = false;

                // Kind 1 rejects the candidate at once unless c().c equals the descriptor of
                // java.lang.String and c().d equals void.
                if (!Equality.isEqual(candidate.c().c, ColorMath.descriptorOf("java.lang.String"))) {
                    return false;
                }
                boolean matchesReturnType = Equality.isEqual(candidate.c().d, "void");
                if (matchesReturnType) {
                    ArrayList invokes = candidate.d();
                    if (invokes == null || !invokes.isEmpty()) {
                        // The loop looks in d() for the first entry whose d equals the template's
                        // d, and only for that entry scans e() for a field whose a.d equals the
                        // target field's d.
                        Iterator iterator = invokes.iterator();
                        while (iterator.hasNext()) {
                            MethodData m = (MethodData) iterator.next();
                            if (Equality.isEqual(m.d, templateMethod.d)) {
                                List readFields = candidate.e();
                                if (readFields == null || !readFields.isEmpty()) {
                                    Iterator iterator2 = readFields.iterator();
                                    while (iterator2.hasNext()) {
                                        UsingFieldData f = (UsingFieldData) iterator2.next();
                                        boolean equalsField = Equality.isEqual(f.a.d, targetField.d);
                                        if (equalsField) {
                                            result = true;
                                            break;
                                        }
                                    }
                                }
                                // The loop stops after the first matching entry whether or not a
                                // field matched, so later entries are never tried.
                                break;
                            }
                        }
                    }
                }
                return result;
            }
            default: {
                ArrayList searchIndex = (ArrayList) this.reference;
                View view = (View) this.methodTemplate;
                String query = (String) data;

                // The default kind treats the input as the query and passes it on with the stored
                // list and view.
                return LicensesActivity.matchesQuery(searchIndex, view, query);
            }
        }
    }

}
