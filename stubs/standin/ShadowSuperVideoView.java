package standin;
import com.lantelor.SuperVideoView;
import org.robolectric.annotation.Implements;
// TEMPORARY SKELETON
@Implements(SuperVideoView.class)
public class ShadowSuperVideoView {}
