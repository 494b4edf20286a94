package kr.co.callalin.npaccount.listener;

/** Gets the meta of the community banner clicked. */
public interface NPBannerClickListener {
    void onClickBanner(String meta);
}
