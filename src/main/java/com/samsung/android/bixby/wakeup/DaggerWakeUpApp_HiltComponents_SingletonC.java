/*
 * Builds the app-wide dependency graph and, beneath it, the per-activity, per-fragment, per-view,
 * per-view-model and per-service graphs, each produced by a small builder that rejects null or
 * missing inputs. The root component is created once through Builder with an application-context
 * module. It then injects the application object with an event dispatcher, a component-callbacks
 * object and an uncaught-exception handler. The last two are created on first use and reused for
 * the component's lifetime. The retained component likewise caches one lifecycle object, while the
 * activity and fragment graphs share one view-model factory path that registers no view-model
 * keys.
 */
package com.samsung.android.bixby.wakeup;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.samsung.android.env.PersistentService;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.MemoizedSentinel;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

public final class DaggerWakeUpApp_HiltComponents_SingletonC extends WakeUpApp_HiltComponents.SingletonC {
  /**
   * Kept so that activity components can take the Application from it when they build view-model
   * factories.
   */
  private final ApplicationContextModule applicationContextModule;

  /**
   * Holds a MemoizedSentinel until componentCallbacks2() first runs, then the one provided
   * instance; volatile so the unlocked first read in the getter sees a fully published value.
   */
  private volatile Object componentCallbacks2 = new MemoizedSentinel();

  /**
   * Same lazy single-instance scheme as componentCallbacks2, applied to the uncaught-exception
   * handler.
   */
  private volatile Object uncaughtExceptionHandler = new MemoizedSentinel();

  private DaggerWakeUpApp_HiltComponents_SingletonC(
      ApplicationContextModule applicationContextModuleParam) {

    this.applicationContextModule = applicationContextModuleParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Double-checked locking: once the field no longer holds the sentinel, the fast path returns
   * without a lock. Otherwise it locks on the sentinel object itself and re-reads, so threads
   * racing on first use get the same instance and the provider runs at most once. reentrantCheck
   * throws IllegalStateException if the provider call itself stored a different value in the
   * field.
   */
  private ComponentCallbacks2 componentCallbacks2() {
    Object local = componentCallbacks2;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = componentCallbacks2;
        if (local instanceof MemoizedSentinel) {
          local = AppModule_ProvidesMainComponentCallbacksFactory.providesMainComponentCallbacks();
          componentCallbacks2 = DoubleCheck.reentrantCheck(componentCallbacks2, local);
        }
      }
    }
    return (ComponentCallbacks2) local;
  }

  /**
   * Same pattern as componentCallbacks2(); the returned handler is shared by every injection
   * through this component.
   */
  private Thread.UncaughtExceptionHandler uncaughtExceptionHandler() {
    Object local = uncaughtExceptionHandler;
    if (local instanceof MemoizedSentinel) {
      synchronized (local) {
        local = uncaughtExceptionHandler;
        if (local instanceof MemoizedSentinel) {
          local = AppModule_ProvidesMainExceptionHandlerFactory.providesMainExceptionHandler();
          uncaughtExceptionHandler = DoubleCheck.reentrantCheck(uncaughtExceptionHandler, local);
        }
      }
    }
    return (Thread.UncaughtExceptionHandler) local;
  }

  @Override
  public void injectWakeUpApp(WakeUpApp wakeUpApp) {
    injectWakeUpApp2(wakeUpApp);
  }

  @Override
  public ActivityRetainedComponentBuilder retainedComponentBuilder() {
    return new ActivityRetainedCBuilder();
  }

  @Override
  public ServiceComponentBuilder serviceComponentBuilder() {
    return new ServiceCBuilder();
  }

  /**
   * Fills the application's three injected members. The event dispatcher comes from a direct
   * provider call on each injection, with no caching here, while the callbacks and exception
   * handler are the memoized instances above.
   */
  private WakeUpApp injectWakeUpApp2(WakeUpApp instance) {
    WakeUpApp_MembersInjector.injectMainEventDispatcher(instance, AppModule_ProvidesMainEventDispatcherFactory.providesMainEventDispatcher());
    WakeUpApp_MembersInjector.injectMainComponentOb(instance, componentCallbacks2());
    WakeUpApp_MembersInjector.injectMainExceptionHandler(instance, uncaughtExceptionHandler());
    return instance;
  }

  /**
   * Root builder; applicationContextModule must be set before build().
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(
        ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModuleParam);
      return this;
    }

    /**
     * Only null-checks its argument and then discards it, since AppModule's providers are reached
     * through static factory calls and no module instance is stored.
     */
    @Deprecated
    public Builder appModule(AppModule appModule) {
      Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * checkBuilderRequirement throws IllegalStateException when applicationContextModule was never
     * set.
     */
    public WakeUpApp_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new DaggerWakeUpApp_HiltComponents_SingletonC(applicationContextModule);
    }
  }

  private final class ActivityRetainedCBuilder implements WakeUpApp_HiltComponents.ActivityRetainedC.Builder {
    @Override
    public WakeUpApp_HiltComponents.ActivityRetainedC build() {
      return new ActivityRetainedCImpl();
    }
  }

  /**
   * Graph that outlives activity recreation; the only object it caches is the retained lifecycle.
   */
  private final class ActivityRetainedCImpl extends WakeUpApp_HiltComponents.ActivityRetainedC {
    /**
     * Sentinel until lifecycle() first runs; kept per retained component, so each one gets its own
     * lifecycle instance.
     */
    private volatile Object lifecycle = new MemoizedSentinel();

    private ActivityRetainedCImpl() {
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder();
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return (ActivityRetainedLifecycle) lifecycle();
    }

    /**
     * Same double-checked memoization as the root getters, returning Object so the caller casts to
     * ActivityRetainedLifecycle.
     */
    private Object lifecycle() {
      Object local = lifecycle;
      if (local instanceof MemoizedSentinel) {
        synchronized (local) {
          local = lifecycle;
          if (local instanceof MemoizedSentinel) {
            local = ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();
            lifecycle = DoubleCheck.reentrantCheck(lifecycle, local);
          }
        }
      }
      return local;
    }

    private final class ActivityCBuilder implements WakeUpApp_HiltComponents.ActivityC.Builder {
      private Activity activity;

      @Override
      public ActivityCBuilder activity(Activity activity) {
        // checkNotNull throws NullPointerException on a null activity, and build() throws
        // IllegalStateException if this setter was never called; every builder in this class uses
        // the same two checks.
        this.activity = Preconditions.checkNotNull(activity);
        return this;
      }

      @Override
      public WakeUpApp_HiltComponents.ActivityC build() {
        Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new ActivityCImpl(activity);
      }
    }

    private final class ViewModelCBuilder implements WakeUpApp_HiltComponents.ViewModelC.Builder {
      private SavedStateHandle savedStateHandle;

      @Override
      public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
        this.savedStateHandle = Preconditions.checkNotNull(handle);
        return this;
      }

      @Override
      public WakeUpApp_HiltComponents.ViewModelC build() {
        Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
        return new ViewModelCImpl(savedStateHandle);
      }
    }

    /**
     * No view models are bound here, so the key map is always empty.
     */
    private final class ViewModelCImpl extends WakeUpApp_HiltComponents.ViewModelC {
      private ViewModelCImpl(SavedStateHandle savedStateHandle) {

      }

      @Override
      public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
        return Collections.<String, Provider<ViewModel>>emptyMap();
      }
    }

    private final class ActivityCImpl extends WakeUpApp_HiltComponents.ActivityC {
      private ActivityCImpl(Activity activity) {

      }

      /**
       * Builds a new factory on every call, pairing the Application with an empty key set and a
       * fresh ViewModelCBuilder.
       */
      @Override
      public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(applicationContextModule), Collections.<String>emptySet(), new ViewModelCBuilder());
      }

      /**
       * Empty, matching the key set handed to the factory above.
       */
      @Override
      public Set<String> getViewModelKeys() {
        return Collections.<String>emptySet();
      }

      @Override
      public ViewModelComponentBuilder getViewModelComponentBuilder() {
        return new ViewModelCBuilder();
      }

      @Override
      public FragmentComponentBuilder fragmentComponentBuilder() {
        return new FragmentCBuilder();
      }

      @Override
      public ViewComponentBuilder viewComponentBuilder() {
        return new ViewCBuilder();
      }

      /**
       * Fragment-scoped graph; it adds no bindings of its own and keeps no reference to the
       * fragment.
       */
      private final class FragmentCI extends WakeUpApp_HiltComponents.FragmentC {
        private FragmentCI(Fragment fragment) {

        }

        /**
         * Delegates to the enclosing activity component, so a fragment's factory is built the same
         * way as its activity's, as a separate object on each call.
         */
        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
          return ActivityCImpl.this.getHiltInternalFactoryFactory();
        }

        @Override
        public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
          return new ViewWithFragmentCBuilder();
        }

        private final class ViewWithFragmentCBuilder implements WakeUpApp_HiltComponents.ViewWithFragmentC.Builder {
          private View view;

          @Override
          public ViewWithFragmentCBuilder view(View view) {
            this.view = Preconditions.checkNotNull(view);
            return this;
          }

          @Override
          public WakeUpApp_HiltComponents.ViewWithFragmentC build() {
            Preconditions.checkBuilderRequirement(view, View.class);
            return new ViewWithFragmentCI(view);
          }
        }

        /**
         * Graph for a view inside a fragment; it carries no bindings.
         */
        private final class ViewWithFragmentCI extends WakeUpApp_HiltComponents.ViewWithFragmentC {
          private ViewWithFragmentCI(View view) {

          }
        }
      }

      private final class ViewCI extends WakeUpApp_HiltComponents.ViewC {
        private ViewCI(View view) {

        }
      }

      private final class ViewCBuilder implements WakeUpApp_HiltComponents.ViewC.Builder {
        private View view;

        @Override
        public ViewCBuilder view(View view) {
          this.view = Preconditions.checkNotNull(view);
          return this;
        }

        @Override
        public WakeUpApp_HiltComponents.ViewC build() {
          Preconditions.checkBuilderRequirement(view, View.class);
          return new ViewCI(view);
        }
      }

      private final class FragmentCBuilder implements WakeUpApp_HiltComponents.FragmentC.Builder {
        private Fragment fragment;

        @Override
        public FragmentCBuilder fragment(Fragment fragment) {
          this.fragment = Preconditions.checkNotNull(fragment);
          return this;
        }

        @Override
        public WakeUpApp_HiltComponents.FragmentC build() {
          Preconditions.checkBuilderRequirement(fragment, Fragment.class);
          return new FragmentCI(fragment);
        }
      }
    }
  }

  private final class ServiceCBuilder implements WakeUpApp_HiltComponents.ServiceC.Builder {
    private Service service;

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public WakeUpApp_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(service);
    }
  }

  private final class ServiceCImpl extends WakeUpApp_HiltComponents.ServiceC {
    private ServiceCImpl(Service serviceParam) {

    }

    /**
     * PersistentService receives no members from this graph, so the call returns without touching
     * it.
     */
    @Override
    public void injectPersistentService(PersistentService persistentService) {
    }
  }
}
