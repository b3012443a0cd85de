/*
 * Each finder runs DexKit class or method queries built from marker strings, narrows the matches
 * with structural checks, and returns a map. In that map, "contract" names the result set and the
 * other keys hold each found member's descriptor. When a check fails, the finder calls
 * Errors.illegalState or Errors.illegalArgument and then returns null. A missing unique candidate
 * throws NoSuchElementException. The four finders share no state and use only the bridge passed
 * in.
 */
package app.core;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.BaseDataList;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

// Locates obfuscated members with DexKit and returns their descriptors keyed by role.
public abstract class DexKitFinder {

   /** Matter controller field and method names, found by marker strings. */
   public static Map findMatterControllerNames(DexKitBridge bridge) {
      FindClass findClass = new FindClass();
      ClassMatcher matcher = new ClassMatcher();
      matcher.usingStrings(FixedSizeLists.asList(new String[]{"ecoiot_matter_mdns", "ChipDeviceController already null"}));
      findClass.matcher(matcher);
      ClassData controllerClass = bridge.findClass(findClass).single();
      FieldData lockField = controllerClass.getFields().single(new FieldKey((byte)22));
      FieldData controllerField = controllerClass.getFields().single(new FieldKey((byte)23));
      MethodData initializeMethod = controllerClass.getMethods().single(new FieldKey((byte)24));
      BaseDataList<MethodData> methods = controllerClass.getMethods();
      // A DexClassMatcher of kind 2 is given controllerField as its target. The fence orders that
      // write before the filter is used on the methods.
      DexClassMatcher createFilter = new DexClassMatcher((byte)2);
      createFilter.target = controllerField;
      VarHandle.storeStoreFence();
      MethodData createMethod = methods.single(createFilter);
      MethodData destroyMethod = controllerClass.getMethods().single(new FieldKey((byte)25));
      ArrayList<MethodData> invokes = destroyMethod.getInvokes();
      if (invokes == null || !invokes.isEmpty()) {
         for (MethodData invoked : invokes) {
            // The destroy candidate is accepted only if one of its invoked entries matches
            // stopDnssd. If none does, the loop ends and the final check fails.
            if (AttrResolver.areEqual(invoked.getName(), "stopDnssd")) {
               ArrayList<MethodData> destroyInvokes = destroyMethod.getInvokes();
               if (destroyInvokes == null || !destroyInvokes.isEmpty()) {
                  for (MethodData releaseCall : destroyInvokes) {
                     // The destroy method must not release the lock itself.
                     if (AttrResolver.areEqual(releaseCall.getName(), "release")
                           && AttrResolver.areEqual(releaseCall.getDeclaredClassName(), lockField.getTypeName())) {
                        Errors.illegalState("Check failed.");
                        return null;
                     }
                  }
               }

               // The contract tag comes first, followed by the five found members in a fixed key
               // order.
               Pair[] entries = new Pair[6];
               entries[0] = new Pair("contract", "ecovacs-matter");
               entries[1] = new Pair("matter_lock", lockField.getDescriptor());
               entries[2] = new Pair("matter_controller", controllerField.getDescriptor());
               entries[3] = new Pair("matter_initialize", initializeMethod.getDescriptor());
               entries[4] = new Pair("matter_create", createMethod.getDescriptor());
               entries[5] = new Pair("matter_destroy", destroyMethod.getDescriptor());
               return Maps.mapOf(entries);
            }
         }
      }

      Errors.illegalState("Check failed.");
      return null;
   }

   /** Digest identity and select method names, found by marker strings. */
   public static Map findDigestNames(DexKitBridge bridge) {
      FindMethod findMethod = new FindMethod();
      MethodMatcher matcher = new MethodMatcher();
      matcher.usingStrings(FixedSizeLists.asList(new String[]{"SHA-256", "name:"}));
      findMethod.matcher(matcher);
      MethodData identityMethod = bridge.findMethod(findMethod).single(new FieldKey((byte)17));
      ArrayList<MethodData> invokes = identityMethod.getInvokes();
      if (invokes == null || !invokes.isEmpty()) {
         for (MethodData invoked : invokes) {
            // An invoked entry matching java.security.MessageDigest and digest confirms the
            // identity method. The first match ends the search.
            if (AttrResolver.areEqual(invoked.getDeclaredClassName(), "java.security.MessageDigest")
                  && AttrResolver.areEqual(invoked.getName(), "digest")) {
               ClassData owner = identityMethod.getDeclaredClass();
               // The select method is looked up in the ClassData returned by
               // identityMethod.getDeclaredClass(). A null there fails with "Required value was null.".
               if (owner != null) {
                  Pair[] entries = new Pair[3];
                  MethodData selectMethod = owner.getMethods().single(new FieldKey((byte)21));
                  entries[0] = new Pair("contract", "eq-route-computation");
                  entries[1] = new Pair("eq_identity", identityMethod.getDescriptor());
                  entries[2] = new Pair("eq_select", selectMethod.getDescriptor());
                  return Maps.mapOf(entries);
               }

               Errors.illegalState("Required value was null.");
               return null;
            }
         }
      }

      Errors.illegalState("Check failed.");
      return null;
   }

   /** Island cache constructor, found by marker string. */
   public static Map findIslandCacheCtor(DexKitBridge bridge) {
      FindMethod findMethod = new FindMethod();
      MethodMatcher matcher = new MethodMatcher();
      matcher.usingStrings(ColorMath.listOf("percent must be in the range [0.0, 1.0]."));
      findMethod.matcher(matcher);
      ArrayList<MethodData> invokes = bridge.findMethod(findMethod).single(new FieldKey((byte)26)).getInvokes();
      // Invoked entries are deduplicated by descriptor, keeping the first occurrence in order, so a
      // constructor called twice counts once in the uniqueness check.
      HashSet<String> seen = new HashSet<>();
      ArrayList<MethodData> distinct = new ArrayList<>();

      for (MethodData item : invokes) {
         if (seen.add(item.getDescriptor())) {
            distinct.add(item);
         }
      }

      // Exactly one constructor taking (long, ...) with two parameters.
      MethodData constructor = null;
      boolean found = false;
      for (MethodData candidate : distinct) {
         if (AttrResolver.areEqual(candidate.getName(), "<init>")
               && candidate.getParamTypeNames().size() == 2
               && AttrResolver.areEqual(candidate.getParamTypeNames().get(0), "long")) {
            // A second match fails. For example, <init>(long, int) and <init>(long, String)
            // together give two matches and end with illegalArgument.
            if (!found) {
               found = true;
               constructor = candidate;
               continue;
            }

            Errors.illegalArgument("Collection contains more than one matching element.");
            return null;
         }
      }

      // With zero matches, this throws instead of returning null.
      if (!found) {
         throw new NoSuchElementException("Collection contains no element matching the predicate.");
      }

      // The class for constructor.getDeclaredClassName() must exist and declare a non-static long
      // field. Only the constructor's descriptor goes into the result.
      ClassData cacheClass = bridge.getClassData(constructor.getDeclaredClassName());
      if (cacheClass != null) {
         ArrayList<FieldData> fields = cacheClass.getFields();
         if (fields == null || !fields.isEmpty()) {
            for (FieldData field : fields) {
               if (AttrResolver.areEqual(field.getTypeName(), "long") && !Modifier.isStatic(field.getModifiers())) {
                  Pair[] entries = new Pair[2];
                  entries[0] = new Pair("contract", "island-memory");
                  entries[1] = new Pair("island_cache_ctor", constructor.getDescriptor());
                  return Maps.mapOf(entries);
               }
            }
         }

         Errors.illegalState("Check failed.");
         return null;
      }

      Errors.illegalState("Required value was null.");
      return null;
   }

   /** Database open and close method names, found by marker strings. */
   public static Map findDatabaseNames(DexKitBridge bridge) {
      FindMethod findMethod = new FindMethod();
      MethodMatcher matcher = new MethodMatcher();
      matcher.usingStrings(ColorMath.listOf("beacon_database"));
      findMethod.matcher(matcher);
      // This method is used only for its descriptor in the result.
      MethodData databaseMethod = bridge.findMethod(findMethod).single(new FieldKey((byte)27));
      FindClass findClass = new FindClass();
      ClassMatcher classMatcher = new ClassMatcher();
      classMatcher.usingStrings(FixedSizeLists.asList(new String[]{"keepalive.mtutimeoutmultiplier", "open.timeout"}));
      findClass.matcher(classMatcher);
      // The connection class is matched by two marker strings. Its methods are then searched for
      // the opened method.
      ClassData connectionClass = bridge.findClass(findClass).single(new FieldKey((byte)28));
      MethodData openedMethod = connectionClass.getMethods().single(new FieldKey((byte)18));
      ArrayList<MethodData> invokes = openedMethod.getInvokes();
      HashSet<String> seen = new HashSet<>();
      ArrayList<MethodData> distinct = new ArrayList<>();

      // Deduplication by descriptor again makes repeated calls to the same method count once when testing
      // uniqueness.
      for (MethodData item : invokes) {
         if (seen.add(item.getDescriptor())) {
            distinct.add(item);
         }
      }

      // Exactly one no-arg method of the connection class returning a CompletableFuture.
      boolean found = false;
      MethodData futureMethod = null;
      for (MethodData candidate : distinct) {
         if (AttrResolver.areEqual(candidate.getDeclaredClassName(), connectionClass.getName())
               && candidate.getParamTypeNames().isEmpty()
               && AttrResolver.areEqual(candidate.getReturnTypeName(), "java.util.concurrent.CompletableFuture")) {
            if (!found) {
               futureMethod = candidate;
               found = true;
               continue;
            }

            Errors.illegalArgument("Collection contains more than one matching element.");
            return null;
         }
      }

      if (!found) {
         throw new NoSuchElementException("Collection contains no element matching the predicate.");
      }

      // The first entry of openedMethod.getParamTypeNames() gives the client class. That class must
      // exist and be an interface, or the finder fails with one of the errors further down.
      ClassData clientClass = bridge.getClassData((String)ListUtils.first(openedMethod.getParamTypeNames()));
      if (clientClass != null) {
         if (Modifier.isInterface(clientClass.getModifiers())) {
            MethodData closeMethod = clientClass.getMethods().single(new FieldKey((byte)19));
            BaseDataList<MethodData> openedInvokes = openedMethod.getInvokes();
            // A MethodFilter of kind 1 with clientClass as owner picks one of openedMethod's
            // invoked entries. Its getDeclaredClassName() then gives the implementation class.
            MethodFilter implementationFilter = new MethodFilter((byte)1);
            implementationFilter.owner = clientClass;
            VarHandle.storeStoreFence();
            ClassData implementationClass = bridge.getClassData(openedInvokes.single(implementationFilter).getDeclaredClassName());
            if (implementationClass != null) {
               // The result method is looked up on the ClassData from
               // implementationClass.getSuperClass(). A null there fails with "Required value was null.".
               ClassData parentClass = implementationClass.getSuperClass();
               if (parentClass != null) {
                  Pair[] entries = new Pair[6];
                  MethodData resultMethod = parentClass.getMethods().single(new FieldKey((byte)20));
                  entries[0] = new Pair("contract", "windows-resources");
                  entries[1] = new Pair("database", databaseMethod.getDescriptor());
                  entries[2] = new Pair("opened", openedMethod.getDescriptor());
                  entries[3] = new Pair("opened_future", futureMethod.getDescriptor());
                  entries[4] = new Pair("result_data", resultMethod.getDescriptor());
                  entries[5] = new Pair("client_close", closeMethod.getDescriptor());
                  return Maps.mapOf(entries);
               }

               Errors.illegalState("Required value was null.");
               return null;
            }

            Errors.illegalState("Required value was null.");
            return null;
         }

         // This is reached when the client class is not an interface.
         Errors.illegalState("Check failed.");
         return null;
      }

      // This is reached when the bridge has no class for the opened method's first entry.
      Errors.illegalState("Required value was null.");
      return null;
   }
}
