/*
 * Holds the app-wide state in one eagerly built instance that the login and list screens fill and
 * other screens read. The getters hand out the live objects and lists, not copies, so callers
 * change shared state in place. Tests clear the lists before each run so that entries do not pile
 * up. The GlobalEC list is addressed through GlobalCP.g_EduListIndex; the tests store one course
 * and set the index to 0. The prefix URL, the in-app test flag and the SAF check round this out.
 */
package insedu.apiclass;

import android.os.Build;

import java.util.ArrayList;

// 앱 전역 상태. 로그인/목록 화면이 채운다.
public class PelrolixConfig {
    /**
     * Built once when the class loads, so every instance() call returns the same object for the
     * life of the process.
     */
    private static final PelrolixConfig INSTANCE = new PelrolixConfig();

    public static class GlobalCP {
        public int g_EduListIndex;
    }

    public static class GlobalEC {
        public String g_edu_code, g_edu_name, g_file_address, g_file_version, g_edu_th_type, g_edu_price;
        public String g_course_custom_yn;
        public ArrayList<Integer> g_course_custom_sequence;
    }

    public static class GlobalUC {
        public String g_session_code, g_org_code, g_party_code, g_user_org_code;
    }

    private final GlobalCP globalCP = new GlobalCP();
    /**
     * One entry per listed course; a screen picks its course with
     * getGlobalEC().get(getGlobalCP().g_EduListIndex).
     */
    private final ArrayList<GlobalEC> globalEC = new ArrayList<>();
    private final GlobalUC globalUC = new GlobalUC();
    /**
     * A course order, kept as a list of numbers; the join test fills it with 3, 1, 2 before an
     * install.
     */
    private final ArrayList<Integer> shortestPath = new ArrayList<>();
    private final ArrayList<String> courseCustomYnLocal = new ArrayList<>();
    /**
     * Element i holds a list of numbers and is read in step with courseCustomYnLocal; after a
     * join, element 0 becomes [3, 1, 2].
     */
    private final ArrayList<ArrayList<Integer>> courseCustomSequenceLocal = new ArrayList<>();
    private String prefixURL;
    /**
     * Off until setInappTestEnable(true) is called.
     */
    private boolean inappTestEnable = false;

    public static PelrolixConfig instance() {
        return INSTANCE;
    }

    public GlobalCP getGlobalCP() {
        return globalCP;
    }

    public ArrayList<GlobalEC> getGlobalEC() {
        return globalEC;
    }

    public GlobalUC getGlobalUC() {
        return globalUC;
    }

    public ArrayList<Integer> getShortestPath() {
        return shortestPath;
    }

    public ArrayList<String> getCourseCustomYnLocal() {
        return courseCustomYnLocal;
    }

    public ArrayList<ArrayList<Integer>> getCourseCustomSequenceLocal() {
        return courseCustomSequenceLocal;
    }

    // 서비스 주소 ("/" 로 끝남). 설정으로 정한다.
    public String getPrefixURL() {
        return prefixURL;
    }

    public void setPrefixURL(String prefixURL) {
        this.prefixURL = prefixURL;
    }

    public boolean getInappTestEnable() {
        return inappTestEnable;
    }

    public void setInappTestEnable(boolean inappTestEnable) {
        this.inappTestEnable = inappTestEnable;
    }

    // Android 10 (API 29) 부터는 저장소 접근 프레임워크(SAF)를 쓴다.
    public boolean checkOsVersionForSaf() {
        // Q is API 29, so a device on API 28 gets false here, and one on API 29 or later gets
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
