package standin;
import com.lantelor.util.VideoManager;
import org.robolectric.annotation.Implements;
// TEMPORARY SKELETON
@Implements(VideoManager.class)
public class ShadowVideoManager {}
