/*
 * Uses DexKit to find, by structure and strings rather than by member names, the pieces of the
 * camera device's private worker, and returns their descriptors as a string map. A method is first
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

public abstract class CameraWorkerContract {
    /**
     * Locates the camera device's private worker: a thread factory field set up in the static initializer,
     * a final executor field and a close() that hands work to that executor.
     */
    public static Map buildCameraContract(String apkPath, DexKitBridge parentBridge) {
        FindMethod findClosed = new FindMethod();
        MethodMatcher closedMatcher = new MethodMatcher();
        closedMatcher.usingStrings(StdlibUtils.listOf("Camera Device onClosed"));
        findClosed.matcher(closedMatcher);
        // Searched in the parent bridge, not in the apk bridge opened below; only its descriptor is
        // used, as sead_closed.
        MethodData closedMethod = parentBridge.findMethod(findClosed).single(new FieldKey((byte) 1));
        // Separate bridge over apkPath; it is closed at the end, or before any exception leaves
        // the block.
        DexKitBridge bridge = new DexKitBridge(apkPath);
        Map map;
        contract:
        {
            try {
                bridge.setThreadNum(2);
                FindMethod findExecutor = new FindMethod();
                MethodMatcher executorMatcher = new MethodMatcher();
                executorMatcher.usingStrings(StdlibUtils.listOf("CameraDeviceExecutor"));
                findExecutor.matcher(executorMatcher);
                ArrayList container = bridge.findMethod(findExecutor);
                ArrayList factoryCandidates = new ArrayList();
                for (Object candidate : container) {
                    MethodData methodData = (MethodData) candidate;
                    // Matched by signature: name newThread, a single java.lang.Runnable parameter
                    // and a java.lang.Thread return type.
                    if (Equality.areEqual(methodData.getName(), "newThread") && Equality.areEqual(methodData.getParamTypeNames(), StdlibUtils.listOf("java.lang.Runnable")) && Equality.areEqual(methodData.getReturnTypeName(), "java.lang.Thread")) {
                        ArrayList invokes = methodData.getInvokes();
                        if (invokes != null && invokes.isEmpty()) {
                            continue;
                        }
                        // Kept only if it calls Thread.setName; the break stops the same method
                        // from being added twice.
                        for (MethodData invokedMethod : (ArrayList<MethodData>) invokes) {
                            if (Equality.areEqual(invokedMethod.getDeclaredClassName(), "java.lang.Thread") && Equality.areEqual(invokedMethod.getName(), "setName")) {
                                factoryCandidates.add(methodData);
                                break;
                            }
                        }
                    }
                }
                if (!factoryCandidates.isEmpty()) {
                    // Only the first candidate is used; its declaring class is the factory class
                    // that <clinit> must construct.
                    MethodData factoryMethod = (MethodData) ListUtils.first(factoryCandidates);
                    ClassData cameraDeviceClass = bridge.getClassData("android.hardware.camera2.impl.CameraDeviceImpl");
                    if (cameraDeviceClass == null) {
                        // No CameraDeviceImpl in this apk counts as a failure, not as an
                        // unavailable worker.
                        throw new IllegalStateException("Required value was null.");
                    }
                    FieldData factoryFieldData = cameraDeviceClass.getFields().single(new FieldKey((byte) 2));
                    // The search goes on only if some <clinit> of CameraDeviceImpl both uses a
                    // field of this descriptor and calls a constructor of the factory class.
                    String factoryFieldDescriptor = factoryFieldData.getDescriptor();
                    ArrayList methods = cameraDeviceClass.getMethods();
                    if (methods == null || !methods.isEmpty()) {
                        for (MethodData clinitMethod : (ArrayList<MethodData>) methods) {
                            if (Equality.areEqual(clinitMethod.getName(), "<clinit>")) {
                                List usingFields = clinitMethod.getUsingFields();
                                if (usingFields != null && usingFields.isEmpty()) {
                                    continue;
                                }
                                Iterator fieldsIt = usingFields.iterator();
                                while (fieldsIt.hasNext()) {
                                    if (Equality.areEqual(((UsingFieldData) fieldsIt.next()).getField().getDescriptor(), factoryFieldDescriptor)) {
                                        ArrayList calledMethods = clinitMethod.getInvokes();
                                        if (calledMethods != null && calledMethods.isEmpty()) {
                                            // A <clinit> with no calls stops the scan of its
                                            // fields and moves on to the next method; if none
                                            // matches, the check below throws.
                                            break;
                                        }
                                        for (MethodData calledMethod : (ArrayList<MethodData>) calledMethods) {
                                            if (Equality.areEqual(calledMethod.getName(), "<init>") && Equality.areEqual(calledMethod.getDeclaredClassName(), factoryMethod.getDeclaredClassName())) {
                                                BaseDataList<MethodData> deviceMethods = cameraDeviceClass.getMethods();
                                                boolean foundOnce = false;
                                                FieldMethodMatcher constructorMatcher = new FieldMethodMatcher((byte) 0);
                                                constructorMatcher.targetField = factoryFieldData;
                                                VarHandle.storeStoreFence();
                                                // The method picked for the factory field supplies
                                                // every field it uses, and the executor field is
                                                // chosen among these.
                                                List<UsingFieldData> usages = deviceMethods.single(constructorMatcher).getUsingFields();
                                                ArrayList usedFields = new ArrayList(CollectionUtils.collectionSizeOrDefault(usages));
                                                for (UsingFieldData usage : usages) {
                                                    usedFields.add(usage.getField());
                                                }
                                                // Duplicates are dropped by field descriptor, keeping
                                                // the first occurrence in order; for example, uses a,
                                                // b, a give [a, b].
                                                HashSet seenFields = new HashSet();
                                                ArrayList uniqueFields = new ArrayList();
                                                for (Object fieldObj : usedFields) {
                                                    if (seenFields.add(((FieldData) fieldObj).getDescriptor())) {
                                                        uniqueFields.add(fieldObj);
                                                    }
                                                }
                                                // Exactly one final instance Executor field of the camera device must be used
                                                Iterator predicateIt = uniqueFields.iterator();
                                                Object executorField = null;
                                                while (predicateIt.hasNext()) {
                                                    Object matchedField = predicateIt.next();
                                                    FieldData fieldData = (FieldData) matchedField;
                                                    int fieldAccess = fieldData.getModifiers();
                                                    // The field must be declared on CameraDeviceImpl
                                                    // itself, typed Executor, final and not static; a
                                                    // second such field throws, and so does having none.
                                                    if (Equality.areEqual(fieldData.getDeclaredClassName(), cameraDeviceClass.getName())
                                                            && Equality.areEqual(fieldData.getTypeName(), "java.util.concurrent.Executor")
                                                            && Modifier.isFinal(fieldAccess) && !Modifier.isStatic(fieldAccess)) {
                                                        if (foundOnce) {
                                                            throw new IllegalArgumentException("Collection contains more than one matching element.");
                                                        }
                                                        foundOnce = true;
                                                        executorField = matchedField;
                                                    }
                                                }
                                                if (!foundOnce) {
                                                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                                                }
                                                FieldData executorFieldData = (FieldData) executorField;
                                                ArrayList closeMethods = cameraDeviceClass.getMethods();
                                                if (closeMethods == null || !closeMethods.isEmpty()) {
                                                    closeSearch:
                                                    for (MethodData closeMethod : (ArrayList<MethodData>) closeMethods) {
                                                        // Only the parameterless close() overload is
                                                        // considered; it must read the executor field by
                                                        // descriptor and then call Executor.execute.
                                                        if (Equality.areEqual(closeMethod.getName(), "close") && closeMethod.getParamTypeNames().isEmpty()) {
                                                            List closeUsages = closeMethod.getUsingFields();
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
                                                            } while (!Equality.areEqual(((UsingFieldData) usageIt.next()).getField().getDescriptor(),
                                                                    executorFieldData.getDescriptor()));
                                                            ArrayList closeCalls = closeMethod.getInvokes();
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
                                                            } while (!Equality.areEqual(executeCall.getDeclaredClassName(), "java.util.concurrent.Executor")
                                                                    || !Equality.areEqual(executeCall.getName(), "execute"));
                                                            // Keys are the contract id plus the three member
                                                            // descriptors found; the onClosed one comes from
                                                            // the parent bridge.
                                                            KeyValue[] entries = new KeyValue[4];
                                                            entries[0] = new KeyValue("contract", "sead-camera-idle-worker");
                                                            entries[1] = new KeyValue("sead_closed", closedMethod.getDescriptor());
                                                            entries[2] = new KeyValue("sead_executor_field", executorFieldData.getDescriptor());
                                                            entries[3] = new KeyValue("sead_factory_field", factoryFieldDescriptor);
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
