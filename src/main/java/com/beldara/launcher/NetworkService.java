/*
 * Declares two Retrofit GET calls whose full address is passed per call through @Url, so no base
 * path applies; each returned Call does nothing until executed or enqueued.
 */
package com.beldara.launcher;

import com.beldara.launcher.async.dto.response.ApiResponse;
import com.beldara.launcher.async.dto.response.GameFileInfoDto;
import com.beldara.launcher.async.dto.response.Servers;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Url;

public interface NetworkService {
    @GET
    @Headers({"Content-Type: application/json"})
    Call<ApiResponse<List<Servers>>> getMonitoringData(@Url String url);

    @GET
    @Headers({"Content-Type: application/json"})
    Call<GameFileInfoDto> getFilesList(@Url String url);
}
