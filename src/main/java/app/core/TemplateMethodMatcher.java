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

public final class TemplateMethodMatcher implements Function {
    public final byte kind;

    public Object reference;
    public Object methodTemplate;

    public TemplateMethodMatcher(byte kind) {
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

                // Kind 0 accepts a candidate only when all of these hold: its parameter types
                // equal the descriptor built from the stored type name, its return type equals the
                // template's, it is not static, and its used strings contain both listener error
                // strings.
                boolean validParam = Equality.isEqual(candidate.getParamTypeNames(), ColorMath.descriptorOf(paramType));
                if (validParam) {
                    boolean matchesReturnType = Equality.isEqual(candidate.getReturnTypeName(), templateMethod.getReturnTypeName());
                    if (matchesReturnType) {
                        int modifiers = candidate.getModifiers();
                        if (!Modifier.isStatic(modifiers) && candidate.getUsingStrings().containsAll(FixedSizeLists.asList(new String[]{"Listener must not be null", "Listener type must not be empty"}))) {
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

                // Kind 1 rejects the candidate at once unless its parameter types equal the
                // descriptor of java.lang.String and its return type is void.
                if (!Equality.isEqual(candidate.getParamTypeNames(), ColorMath.descriptorOf("java.lang.String"))) {
                    return false;
                }
                boolean matchesReturnType = Equality.isEqual(candidate.getReturnTypeName(), "void");
                if (matchesReturnType) {
                    ArrayList invokes = candidate.getInvokes();
                    if (invokes == null || !invokes.isEmpty()) {
                        // The loop looks in getInvokes() for the first entry whose descriptor
                        // equals the template's, and only for that entry scans getUsingFields() for
                        // a field whose descriptor equals the target field's.
                        Iterator invokeIterator = invokes.iterator();
                        while (invokeIterator.hasNext()) {
                            MethodData invoked = (MethodData) invokeIterator.next();
                            if (Equality.isEqual(invoked.getDescriptor(), templateMethod.getDescriptor())) {
                                List readFields = candidate.getUsingFields();
                                if (readFields == null || !readFields.isEmpty()) {
                                    Iterator fieldIterator = readFields.iterator();
                                    while (fieldIterator.hasNext()) {
                                        UsingFieldData usage = (UsingFieldData) fieldIterator.next();
                                        boolean equalsField = Equality.isEqual(usage.getField().getDescriptor(), targetField.getDescriptor());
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
