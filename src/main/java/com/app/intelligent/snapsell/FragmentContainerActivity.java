/*
 * Hosts a single support Fragment that is chosen at launch time by class name, so any fragment can
 * be shown as its own screen. The static launch helpers and MainActivity.setupTab put the
 * fragment's class name, and optionally a disable-back flag, into the intent extras. onCreate
 * reads these extras, and setupFragment builds the fragment by reflection and hands it the whole
 * extras bundle as its arguments. The action bar's Up button is recomputed from the fragment back
 * stack in onResume and on every back stack change. Up presses pop that stack before the activity
 * finishes.
 */
package com.app.intelligent.snapsell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class FragmentContainerActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Extras key holding the fully qualified Fragment class name; it must name a class with a
     * public no-argument constructor.
     */
    public static final String ARG_FRAGMENT_CLASS_NAME = "arg_fragment_class_name";
    public static final String ARG_ACTIVITY_DISABLE_BACK = "arg_disable_back";
    public static final String SHARE_ELEMENT_NAME = "FragmentContainerActivity:share_element_name";

    private static final String FRAGMENT_TAG = "FragmentContainer";

    /**
     * Stays false unless the launching intent carried ARG_ACTIVITY_DISABLE_BACK; only the
     * five-argument launch writes it, so tabs and launchForResult screens keep Up enabled.
     */
    private boolean mDisableBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        Bundle bundle = getIntent().getExtras();

        if (bundle.containsKey(ARG_ACTIVITY_DISABLE_BACK)) {
            mDisableBack = bundle.getBoolean(ARG_ACTIVITY_DISABLE_BACK);
        }

        // After a configuration change the fragment manager restores the tagged fragment itself,
        // so a new one is built only on first creation; without this check a second copy would be
        // placed in the container.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            // Any reflection failure below is only printed, and the container is left empty.
            try {
                setupFragment(bundle);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        // Registered after setup so that later pushes and pops refresh the Up button; the initial
        // state is set in onResume.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    private void setupFragment(Bundle bundle) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, InstantiationException {
        String className = bundle.getString(ARG_FRAGMENT_CLASS_NAME);
        Class<?> clazz = Class.forName(className);
        // getConstructor finds only a public no-argument constructor; a fragment class without one
        // raises NoSuchMethodException.
        Constructor<?> ctor = clazz.getConstructor();
        Object object = ctor.newInstance();
        Fragment newFragment;
        if (object instanceof Fragment) {
            newFragment = (Fragment) object;
        } else {
            // ClassFormatError is an Error, not one of the exceptions caught in onCreate, so a
            // class name that is not a Fragment ends the activity with that error.
            throw new ClassFormatError();
        }
        // The fragment receives the full extras bundle, including the class-name and disable-back
        // keys, alongside any caller-supplied arguments.
        newFragment.setArguments(bundle);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        ft.replace(R.id.fragment_container, newFragment, FRAGMENT_TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Returning false leaves the Up press unhandled, so the screen stays open.
                if (mDisableBack) {
                    retVal = false;
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    // Order matters: fragments on the back stack are popped first, and the
                    // activity closes only once the stack is empty. A tab embedded in MainActivity
                    // has a parent, so it falls through to the default handling instead of
                    // finishing.
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else if (!isTaskRoot() && getParent() == null) {
                        finish();
                    } else {
                        retVal = super.onOptionsItemSelected(item);
                    }
                }
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;

    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    private void shouldDisplayHomeUp() {
        //Enable Up button if there are entries in the back stack or the activity was started from another one
        boolean canback = getSupportFragmentManager().getBackStackEntryCount() > 0;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(canback);
            actionBar.setDisplayShowHomeEnabled(canback);

            // With an empty stack, Up is still shown when this activity was started on top of
            // another one in the task (so it is not the root) and is not embedded in an
            // ActivityGroup, where getParent() would be non-null.
            if (!canback && !isTaskRoot() && getParent() == null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        shouldDisplayHomeUp();
    }

    public static void launch(Activity activity, Class<? extends Fragment> targetFragmentClass,
                              @Nullable View transitionView, @Nullable Bundle bundle) {
        launch(activity, targetFragmentClass, transitionView, bundle, false);
    }

    /**
     * The class name and disable flag are written into the passed bundle itself, so the caller's
     * Bundle object is changed in place.
     */
    public static void launch(Activity activity, Class<? extends Fragment> targetFragmentClass,
                              @Nullable View transitionView, @Nullable Bundle bundle, boolean disableBack) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(ARG_FRAGMENT_CLASS_NAME, targetFragmentClass.getName());
        bundle.putBoolean(ARG_ACTIVITY_DISABLE_BACK, disableBack);

        // With a transition view, the shared-element animation tags that view with
        // SHARE_ELEMENT_NAME; without one the activity starts with the default transition.
        if (transitionView != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(activity,
                            transitionView,
                            SHARE_ELEMENT_NAME);

            Intent intent = new Intent(activity, FragmentContainerActivity.class);
            intent.putExtras(bundle);

            ActivityCompat.startActivity(activity, intent, options.toBundle());
        } else {
            Intent intent = new Intent(activity, FragmentContainerActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Starting through the fragment routes the result back to that fragment's onActivityResult
     * with REQUEST_CODE. No disable-back flag is written, so Up stays enabled.
     */
    public static void launchForResult(Fragment fragment, Class<? extends Fragment> targetFragmentClass,
                                       Bundle bundle, int REQUEST_CODE) {

        Intent intent = new Intent(fragment.getActivity(), FragmentContainerActivity.class);
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(ARG_FRAGMENT_CLASS_NAME, targetFragmentClass.getName());
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Same as the fragment variant, but the result arrives in the calling activity's
     * onActivityResult, as SplashActivity uses for email sign-in.
     */
    public static void launchForResult(Activity activity, Class<? extends Fragment> targetFragmentClass,
                                       Bundle bundle, int REQUEST_CODE) {

        Intent intent = new Intent(activity, FragmentContainerActivity.class);
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(ARG_FRAGMENT_CLASS_NAME, targetFragmentClass.getName());
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
