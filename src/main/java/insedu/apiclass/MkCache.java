package insedu.apiclass;

import android.content.Context;

import com.squareup.picasso.Picasso;

// 앱의 이미지 로더: 하나의 Picasso 인스턴스를 공유한다.
public class MkCache {
    /**
     * Picasso.with hands back one process-wide instance, so every caller shares its memory cache.
     */
    public static Picasso getMkCacheInstance(Context context) {
        return Picasso.with(context);
    }
}
