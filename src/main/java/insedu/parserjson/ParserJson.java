/*
 * Parses a UTF-8 server reply once, then reads string fields from it by key.
 */
package insedu.parserjson;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class ParserJson {
    private JSONObject object;

    // 서버 응답을 JSON 객체로 읽는다. 읽을 수 없으면 false.
    public boolean convJson(byte[] data) {
        try {
            object = new JSONObject(new String(data, StandardCharsets.UTF_8).trim());
            return true;
        } catch (Exception e) {
            object = null;
            return false;
        }
    }

    public String parsingObject(String key) {
        // Gives "" when the last parse failed; optString also gives "" for a missing key.
        return object == null ? "" : object.optString(key);
    }
}
