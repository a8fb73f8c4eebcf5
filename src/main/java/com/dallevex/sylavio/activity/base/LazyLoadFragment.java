package com.dallevex.sylavio.activity.base;

/**
 * Fragment that loads its data when it is first shown to the user, and is asked again each time
 * it is shown after that: {@link #loadData(boolean)} gets false for the first load and true
 * later. A load that returns false counts as not done, so the next showing is a first load again.
 */
public abstract class LazyLoadFragment extends BaseFragment {

    private boolean viewReady = false;
    private boolean dataLoaded = false;

    public abstract boolean loadData(boolean refresh);

    /**
     * Subclasses set up their views in onActivityCreated, so the first load waits for onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        viewReady = true;
        if (!dataLoaded) {
            lazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
        dataLoaded = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            lazyLoad();
        }
    }

    private void lazyLoad() {
        if (viewReady && getUserVisibleHint()) {
            if (loadData(dataLoaded)) {
                dataLoaded = true;
            }
        }
    }
}
