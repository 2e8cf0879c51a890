package bralarex.vpn.banner;

/**
 * One page of the premium benefits carousel: a Lottie animation file in assets, a title and a
 * description.
 */
public class PremiumBannerItem {

    private final String animationFile;
    private final String title;
    private final String description;

    public PremiumBannerItem(String animationFile, String title, String description) {
        this.animationFile = animationFile;
        this.title = title;
        this.description = description;
    }

    /** The animation's asset file name, for LottieAnimationView.setAnimation(String). */
    public String getImageResource() {
        return animationFile;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
