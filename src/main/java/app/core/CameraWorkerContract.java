/*
 * Uses DexKit to find, by structure and strings rather than by member names, the pieces of the
 * camera device's private worker, and returns their names as a string map. A method is first
 * looked up in the parent bridge by the "Camera Device onClosed" string. A second bridge on
 * apkPath then yields a newThread(Runnable) that calls Thread.setName, and inside CameraDeviceImpl
 * the search follows the factory field through <clinit>, the single final instance Executor field,
 * and a no-argument close() that calls Executor.execute. A full match gives four entries, no
 * factory candidate gives one "unavailable" entry, and a partial match throws; the second bridge
 * is closed on every path.
 */
package app.core;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.BaseDataList;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.UsingFieldData;
import org.luckypray.dexkit.wrap.DexField;

public abstract class CameraWorkerContract {
    /**
     * Locates the camera device's private worker: a thread factory field set up in the static initializer,
     * a final executor field and a close() that hands work to that executor.
     */
    public static Map buildCameraContract(String apkPath, DexKitBridge parentBridge) {
        FindMethod findClosed = new FindMethod();
        MethodMatcher closedMatcher = new MethodMatcher();
        MethodMatcher.b(closedMatcher, StdlibUtils.listOf("Camera Device onClosed"));
        findClosed.a = closedMatcher;
        // Searched in the parent bridge, not in the apk bridge opened below; only its name, d, is
        // used, as sead_closed.
        MethodData closedMethod = (MethodData) parentBridge.E(findClosed).b(new FieldKey((byte) 1));
        // Separate bridge over apkPath; it is closed at the end, or before any exception leaves
        // the block.
        DexKitBridge bridge = new DexKitBridge(apkPath);
        Map map;
        contract:
        {
            try {
                bridge.V();
                FindMethod findExecutor = new FindMethod();
                MethodMatcher executorMatcher = new MethodMatcher();
                MethodMatcher.b(executorMatcher, StdlibUtils.listOf("CameraDeviceExecutor"));
                findExecutor.a = executorMatcher;
                ArrayList container = bridge.E(findExecutor);
                ArrayList factoryCandidates = new ArrayList();
                for (Object candidate : container) {
                    MethodData methodData = (MethodData) candidate;
                    // Matched by signature: name newThread, a single java.lang.Runnable parameter
                    // and a java.lang.Thread return type.
                    if (Equality.areEqual(methodData.c().b, "newThread") && Equality.areEqual(methodData.c().c, StdlibUtils.listOf("java.lang.Runnable")) && Equality.areEqual(methodData.c().d, "java.lang.Thread")) {
                        ArrayList invokes = methodData.d();
                        if (invokes != null && invokes.isEmpty()) {
                            continue;
                        }
                        // Kept only if it calls Thread.setName; the break stops the same method
                        // from being added twice.
                        for (MethodData invokedMethod : (ArrayList<MethodData>) invokes) {
                            if (Equality.areEqual(invokedMethod.c().a, "java.lang.Thread") && Equality.areEqual(invokedMethod.c().b, "setName")) {
                                factoryCandidates.add(methodData);
                                break;
                            }
                        }
                    }
                }
                if (!factoryCandidates.isEmpty()) {
                    // Only the first candidate is used; its declaring class, c().a, is the factory
                    // class that <clinit> must construct.
                    MethodData factoryMethod = (MethodData) ListUtils.first(factoryCandidates);
                    ClassData cameraDeviceClass = bridge.H("android.hardware.camera2.impl.CameraDeviceImpl");
                    if (cameraDeviceClass == null) {
                        // No CameraDeviceImpl in this apk counts as a failure, not as an
                        // unavailable worker.
                        throw new IllegalStateException("Required value was null.");
                    }
                    FieldData factoryFieldData = (FieldData) cameraDeviceClass.c().b(new FieldKey((byte) 2));
                    // The search goes on only if some <clinit> of CameraDeviceImpl both uses a
                    // field of this name and calls a constructor of the factory class.
                    String factoryFieldName = factoryFieldData.d;
                    ArrayList methods = cameraDeviceClass.d();
                    if (methods == null || !methods.isEmpty()) {
                        for (MethodData clinitMethod : (ArrayList<MethodData>) methods) {
                            if (Equality.areEqual(clinitMethod.c().b, "<clinit>")) {
                                List usingFields = clinitMethod.e();
                                if (usingFields != null && usingFields.isEmpty()) {
                                    continue;
                                }
                                Iterator fieldsIt = usingFields.iterator();
                                while (fieldsIt.hasNext()) {
                                    if (Equality.areEqual(((UsingFieldData) fieldsIt.next()).a.d, factoryFieldName)) {
                                        ArrayList calledMethods = clinitMethod.d();
                                        if (calledMethods != null && calledMethods.isEmpty()) {
                                            // A <clinit> with no calls stops the scan of its
                                            // fields and moves on to the next method; if none
                                            // matches, the check below throws.
                                            break;
                                        }
                                        for (MethodData calledMethod : (ArrayList<MethodData>) calledMethods) {
                                            if (Equality.areEqual(calledMethod.c().b, "<init>") && Equality.areEqual(calledMethod.c().a, factoryMethod.c().a)) {
                                                BaseDataList dataList = cameraDeviceClass.d();
                                                boolean foundOnce = false;
                                                MethodMatcher2 matcherInner = new MethodMatcher2((byte) 0);
                                                matcherInner.targetField = factoryFieldData;
                                                VarHandle.storeStoreFence();
                                                // The method picked for the factory field supplies
                                                // every field it uses, and the executor field is
                                                // chosen among these.
                                                Iterable usages = ((MethodData) dataList.b(matcherInner)).e();
                                                ArrayList factoryFields = new ArrayList(CollectionUtils.collectionSizeOrDefault(usages));
                                                for (UsingFieldData usage : (Iterable<UsingFieldData>) usages) {
                                                    factoryFields.add(usage.a);
                                                }
                                                // Duplicates are dropped by field name, keeping the
                                                // first occurrence in order; for example, uses a, b,
                                                // a give [a, b].
                                                HashSet seenFields = new HashSet();
                                                ArrayList uniqueFields = new ArrayList();
                                                for (Object fieldObj : factoryFields) {
                                                    if (seenFields.add(((FieldData) fieldObj).d)) {
                                                        uniqueFields.add(fieldObj);
                                                    }
                                                }
                                                // Exactly one final instance Executor field of the camera device must be used
                                                Iterator predicateIt = uniqueFields.iterator();
                                                Object factoryField = null;
                                                while (predicateIt.hasNext()) {
                                                    Object matchedField = predicateIt.next();
                                                    FieldData fieldData = (FieldData) matchedField;
                                                    DexField dexField = fieldData.b();
                                                    int fieldAccess = fieldData.c;
                                                    // The field must be declared on CameraDeviceImpl
                                                    // itself, typed Executor, final and not static; a
                                                    // second such field throws, and so does having none.
                                                    if (Equality.areEqual(dexField.a, cameraDeviceClass.b().a)
                                                            && Equality.areEqual(fieldData.b().c, "java.util.concurrent.Executor")
                                                            && Modifier.isFinal(fieldAccess) && !Modifier.isStatic(fieldAccess)) {
                                                        if (foundOnce) {
                                                            throw new IllegalArgumentException("Collection contains more than one matching element.");
                                                        }
                                                        foundOnce = true;
                                                        factoryField = matchedField;
                                                    }
                                                }
                                                if (!foundOnce) {
                                                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                                                }
                                                FieldData executorFieldData = (FieldData) factoryField;
                                                ArrayList closeMethods = cameraDeviceClass.d();
                                                if (closeMethods == null || !closeMethods.isEmpty()) {
                                                    closeSearch:
                                                    for (MethodData closeMethod : (ArrayList<MethodData>) closeMethods) {
                                                        // Only the parameterless close() overload is
                                                        // considered; it must read the executor field by
                                                        // name and then call Executor.execute.
                                                        if (Equality.areEqual(closeMethod.c().b, "close") && closeMethod.c().c.isEmpty()) {
                                                            List closeUsages = closeMethod.e();
                                                            if (closeUsages != null && closeUsages.isEmpty()) {
                                                                continue;
                                                            }
                                                            Iterator usageIt = closeUsages.iterator();
                                                            do {
                                                                if (!usageIt.hasNext()) {
                                                                    // When the usages run out without the executor
                                                                    // field, the labelled continue moves on to the next
                                                                    // method.
                                                                    continue closeSearch;
                                                                }
                                                            } while (!Equality.areEqual(((UsingFieldData) usageIt.next()).a.d,
                                                                    executorFieldData.d));
                                                            ArrayList closeCalls = closeMethod.d();
                                                            if (closeCalls != null && closeCalls.isEmpty()) {
                                                                continue;
                                                            }
                                                            Iterator callIt = closeCalls.iterator();
                                                            MethodData executeCall;
                                                            do {
                                                                if (!callIt.hasNext()) {
                                                                    continue closeSearch;
                                                                }
                                                                executeCall = (MethodData) callIt.next();
                                                            } while (!Equality.areEqual(executeCall.c().a, "java.util.concurrent.Executor")
                                                                    || !Equality.areEqual(executeCall.c().b, "execute"));
                                                            // Keys are the contract id plus the three member
                                                            // names found; the onClosed name comes from the
                                                            // parent bridge.
                                                            KeyValue[] entries = new KeyValue[4];
                                                            entries[0] = new KeyValue("contract", "sead-camera-idle-worker");
                                                            String closedName = closedMethod.d;
                                                            entries[1] = new KeyValue("sead_closed", closedName);
                                                            String executorName = executorFieldData.d;
                                                            entries[2] = new KeyValue("sead_executor_field", executorName);
                                                            entries[3] = new KeyValue("sead_factory_field", factoryFieldName);
                                                            map = Maps.mapOf(entries);
                                                            break contract;
                                                        }
                                                    }
                                                }
                                                // Thrown when the executor field was found but no
                                                // close() qualified.
                                                throw new IllegalStateException("Check failed.");
                                            }
                                        }
                                        // The factory field is used here but the factory class is
                                        // never constructed, so the scan leaves this method's
                                        // fields and moves on.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Thrown when a factory candidate exists but no <clinit> both uses the factory
                    // field and constructs the factory class.
                    throw new IllegalStateException("Check failed.");
                }
                // With no newThread candidate, the absence is reported as a one-entry map rather
                // than as an error.
                map = Collections.singletonMap("contract", "sead-private-worker-unavailable");
            } catch (Throwable th) {
                Equality.closeWithCause(bridge, th);
                throw th;
            }
        }
        // Closed only after the map is built; the parent bridge is not closed here.
        bridge.close();
        return map;
    }
}
