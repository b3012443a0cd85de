/*
 * ViewModel factory that builds ViewModel subclasses through a public constructor taking an
 * Application, and passes other classes to the superclass create. The Application comes from the
 * constructor or, when that is null, from CreationExtras under APPLICATION_KEY. Reflection
 * failures are reported through SearchFilter.raiseCreationError.
 */
package app.core;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;

public final class AndroidViewModelFactory extends TransitionBase {
   public static AndroidViewModelFactory instance;
   public final Application application;

   public AndroidViewModelFactory(Application application) {
      this.application = application;
   }

   public final Instance createViewModel(Class modelClass, Application application) {
      // Only ViewModel subclasses go through the Application constructor; other classes go to the
      // superclass.
      if (ViewModel.class.isAssignableFrom(modelClass)) {
         Instance model;
         try {
            // getConstructor finds only public constructors, so a non-public or missing
            // (Application) constructor ends in NoSuchMethodException.
            model = (Instance)modelClass.getConstructor(Application.class).newInstance(application);
         } catch (NoSuchMethodException e) {
            SearchFilter.raiseCreationError("Cannot create an instance of ", modelClass, e);
            return null;
         } catch (IllegalAccessException e) {
            SearchFilter.raiseCreationError("Cannot create an instance of ", modelClass, e);
            return null;
         } catch (InstantiationException e) {
            SearchFilter.raiseCreationError("Cannot create an instance of ", modelClass, e);
            return null;
         } catch (InvocationTargetException e) {
            SearchFilter.raiseCreationError("Cannot create an instance of ", modelClass, e);
            return null;
         }

         return model;
      } else {
         return super.create(modelClass);
      }
   }

   @Override
   public final Instance create(Class modelClass) {
      Application application = this.application;
      // Without an application this overload cannot build a model; createWithExtras has to supply
      // one.
      if (application != null) {
         return this.createViewModel(modelClass, application);
      } else {
         throw new UnsupportedOperationException("AndroidViewModelFactory constructed with empty constructor works only with create(modelClass: Class<T>, extras: CreationExtras).");
      }
   }

   @Override
   public final Instance createWithExtras(Class modelClass, CopyingMap extras) {
      // An application given to the constructor takes precedence over any in the extras.
      if (this.application != null) {
         return this.create(modelClass);
      }

      ViewFactory key = ViewFactory.APPLICATION_KEY;
      Application application = (Application)extras.map.get(key);
      if (application != null) {
         return this.createViewModel(modelClass, application);
      }

      // Non-ViewModel classes still reach the superclass without an application; only ViewModel
      // subclasses require one.
      if (!ViewModel.class.isAssignableFrom(modelClass)) {
         return super.create(modelClass);
      }

      SearchFilter.raise("CreationExtras must have an application by `APPLICATION_KEY`");
      return null;
   }
}
