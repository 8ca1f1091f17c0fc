/*
 * Declares the Retrofit endpoints, each returning an RxJava Observable: a multipart image upload,
 * three GET lookups keyed by a single res query parameter, and one GET carrying arbitrary query
 * pairs.
 */
package com.lanbero.lib_base.RetrofitUtils;

import com.lanbero.lib_base.model.Garbage;
import com.lanbero.lib_base.model.SearchGarbage;
import com.lanbero.lib_base.model.Thing;
import com.lanbero.lib_base.model.UploadResult;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface NetApi {
    /**
     * The upload reply stays a raw ResponseBody, while the other calls have Gson convert it into
     * model types.
     */
    @Multipart
    @POST("upload.php")
    Observable<ResponseBody> uploadImage(@Part MultipartBody.Part file);

    @GET("search.php")
    Observable<SearchGarbage> searchGarbage(@Query("res") String res_id);

    @GET("laji.php")
    Observable<Garbage> getGarbageType(@Query("res") String res_name);

    /**
     * Each map entry becomes its own query parameter.
     */
    @GET("android_user.php")
    Observable<UploadResult> uploadUserInfo(@QueryMap Map<String, String> mapInfo);

    @GET("search_list.php")
    Observable<List<Thing>> getAvailableTags(@Query("res") String res);
}
