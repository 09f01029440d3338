/*
 * Builds the app's catalogue, icon pack and three screen view models when the activity is created,
 * and forwards each activity callback to LifecycleHolder as the matching LifecycleEvent. The
 * repository is made first because the pack cache reaches it through StorageHolder, and the icons
 * screen's AppComponent uses both. Request and search state are restored from the saved bundle
 * under the keys "request" and "search" and written back under the same keys in
 * onSaveInstanceState. Up events are sent after the super call and down events before it.
 * onDestroy clears the models only after ON_DESTROY has been sent.
 */
package com.italiano.iglass;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.concurrent.locks.ReentrantLock;

import unnamed.AppComponent;
import unnamed.AppConfig;
import unnamed.AppDependencies;
import unnamed.IconDatabaseHelper;
import unnamed.IconPackCache;
import unnamed.IconRepository;
import unnamed.IconsViewModel;
import unnamed.IdResolver;
import unnamed.LifecycleEvent;
import unnamed.LifecycleHolder;
import unnamed.PreferencesStore;
import unnamed.ProductSearchViewModel;
import unnamed.SavedValues;
import unnamed.SearchViewModel;
import unnamed.SelectionLimits;
import unnamed.StorageHolder;
import unnamed.WebhookSettings;

public class MainActivity extends Activity {
    public final WebhookSettings webhookSettings = new WebhookSettings();
    /**
     * lifecycle.lifecycle receives every event; it exists from construction, before onCreate runs.
     */
    public final LifecycleHolder lifecycle = new LifecycleHolder();
    public IconRepository repository;
    public IconPackCache iconPack;
    public IconsViewModel iconsViewModel;
    public ProductSearchViewModel requestViewModel;
    public SearchViewModel searchViewModel;
    /**
     * Kept as a field because onSaveInstanceState writes this same instance back; the request view
     * model only receives it.
     */
    private SavedValues requestState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh ReentrantLock per activity instance, so a recreated activity gets its own
        // repository and lock.
        repository = new IconRepository(new IconDatabaseHelper(this), getFilesDir(), new ReentrantLock());
        try {
            // Flags 0 asks for the basic package info of this app's own package; the pack cache
            // gets it together with the repository.
            iconPack = new IconPackCache(this, getPackageManager().getPackageInfo(getPackageName(), 0),
                    new StorageHolder(repository), new IdResolver());
        } catch (PackageManager.NameNotFoundException e) {
            // Fails onCreate here instead of leaving iconPack null, which the lines below pass on
            // and use.
            throw new IllegalStateException(e);
        }
        // One store is shared by the icons screen and the request screen, so an edit through
        // either is seen by both.
        PreferencesStore preferences = new PreferencesStore();
        // The icons screen reads the pack into the catalogue as it starts.
        iconsViewModel = new IconsViewModel(new AppComponent(repository, iconPack, preferences));
        // Only the export target is set, from a string resource; the blank templates and premium
        // target count as not configured, and at most 10 items can be selected.
        AppConfig config = new AppConfig(new SelectionLimits(10), "", "", getString(R.string.request_address), "");
        // The key must match the one written in onSaveInstanceState, or the state is not found
        // after recreation.
        requestState = SavedValues.restore(savedInstanceState, "request");
        requestViewModel = new ProductSearchViewModel(new AppDependencies(this, config, preferences), requestState);
        searchViewModel = new SearchViewModel(SavedValues.restore(savedInstanceState, "search"));
        // Sent last, once every model exists, so lifecycle observers never see a half-built
        // activity.
        lifecycle.lifecycle.handleEvent(LifecycleEvent.ON_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // requestState is the instance passed to ProductSearchViewModel, so its current values are
        // what get saved.
        outState.putBundle("request", requestState.toBundle());
        // Search state is read back from the view model, not from a field as the request state is.
        outState.putBundle("search", searchViewModel.savedState.toBundle());
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.lifecycle.handleEvent(LifecycleEvent.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.lifecycle.handleEvent(LifecycleEvent.ON_RESUME);
    }

    @Override
    protected void onPause() {
        // Down events go out before super, so observers react while the activity is still in its
        // current state.
        lifecycle.lifecycle.handleEvent(LifecycleEvent.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.lifecycle.handleEvent(LifecycleEvent.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.lifecycle.handleEvent(LifecycleEvent.ON_DESTROY);
        // Cleared after ON_DESTROY is sent and before super, so observers get the destroy event
        // while the models still exist.
        iconsViewModel.clear();
        requestViewModel.clear();
        searchViewModel.clear();
        super.onDestroy();
    }
}
