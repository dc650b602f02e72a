/*
 * Declares the question-game calls: request id, registration, question categories and questions,
 * answer and end-of-game submissions, high score, portrait, ranking and lives. @PathVariable
 * values are written into the URI template, while @Param values are kept out of it. Each call ends
 * with an AsyncCallback and returns an AsyncOperation.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Outside;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

/**
 * The outsideProxy class is GameOutsideProxy, so these endpoints resolve against the game base URL
 * it returns instead of the app's own server; autoProxy is set to true.
 */
@Outside(autoProxy = true,outsideProxy = GameOutsideProxy.class)

public interface GameService extends RESTfulClientProxy {

    @Endpoint(method = HttpMethod.GET, uri = "/question/getRequestId?token={token}")
    AsyncOperation getRequestId(AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/users/register?token={token}")
    AsyncOperation register(@Param("userId") String userId,@Param("storeId") String storeId, @Param("email") String email,@Param("machineType") String machineType, @Param("extInfo") String extInfo,@Param("macAddress")String macAddress, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/question/getQuestionCategorys?token={token}")
    AsyncOperation getQuestionCategorys(AsyncCallback callback);

    /**
     * level fills the path segment while categoryId and serialNumber go in the query, so level 3
     * produces /question/getQuestions/3?token=...
     */
    @Endpoint(method = HttpMethod.GET, uri = "/question/getQuestions/{level}?token={token}&categoryId={categoryId}&serialNumber={serialNumber}")
    AsyncOperation getQuestions(@PathVariable("level") int level, @PathVariable("categoryId") String categoryId,
                                @PathVariable("serialNumber") String serialNumber, AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/question/answerQuestion?token={token}")
    AsyncOperation answerQuestion(@Param("answerContent") String answerContent,
                                  @Param("requestToken") String requestToken,
                                  @Param("serialNumber") String serialNumber,
                                  @Param("isEnd") boolean isEnd,
                                  @Param("level") int level,
                                  AsyncCallback callback);

    /**
     * Carries only level and serialNumber, the same pair answerQuestion sends.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/question/endGame?token={token}")
    AsyncOperation endGame(@Param("level") int level,
                           @Param("serialNumber") String serialNumber,
                           AsyncCallback callback);

    @Endpoint(method = HttpMethod.PUT, uri = "/users/editHighestPoint?token={token}")
    AsyncOperation editHighestPoint(@Param("highestPoint") int highestPoint, AsyncCallback callback);

    @Endpoint(method = HttpMethod.PUT, uri = "/users/editPortrait?token={token}")
    AsyncOperation editPortrait(@Param("portrait") String portrait, AsyncCallback callback);


    /**
     * Paging here uses the query key size rather than the pageSize key found in the other
     * services.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/users/getUserPointRank?token={token}&page={page}&size={size}")
    AsyncOperation  getRank(@PathVariable("page") int page, @PathVariable("size") int size, AsyncCallback callback);

    @Endpoint(method = HttpMethod.POST, uri = "/users/updateLife?token={token}")
    AsyncOperation updateLife(@Param("lifes") int lifes,
                              @Param("recycleSeconds") int recycleSeconds,
                              AsyncCallback callback);

}
