/*
 * Declares reward, reward-log, reward-store and game-point endpoints. Lists are paged through page
 * and pageSize query slots, while the state-changing calls exchange and exchangePoints use POST
 * with @Param values.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface RewardsService extends RESTfulClientProxy {

    /**
     * Takes no argument but the callback, and the point range comes back through it.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/rewards/point/range?token={token}")
    AsyncOperation rewardsRange(AsyncCallback callback);

    /**
     * minPoints, maxPoints and rewardType are ints written into the query, so a filter cannot be
     * left out, only set to some number.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/rewards/list?token={token}&storeId={storeId}&minPoints={minPoints}&maxPoints={maxPoints}&rewardType={rewardType}&page={page}&pageSize={pageSize}")
    AsyncOperation rewardList(@PathVariable("storeId") String storeId,
            @PathVariable("minPoints") int minPoints,
            @PathVariable("maxPoints") int maxPoints,
            @PathVariable("rewardType") int rewardType,
            @PathVariable("page") int page,
            @PathVariable("pageSize") int pageSize, AsyncCallback callback);

    /**
     * type selects which logs are listed, and is sent as an int in the query.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/rewards/logs/list?token={token}&type={type}&page={page}&pageSize={pageSize}")
    AsyncOperation getMyRewardLogs(@PathVariable("type") int type,
            @PathVariable("page") int page,
            @PathVariable("pageSize") int pageSize, AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/rewards/detail/{rewardId}?token={token}")
    AsyncOperation rewardDetail(@PathVariable("rewardId") String rewardId, AsyncCallback callback);

    /**
     * rewardId goes in the path and addressId as a form parameter.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/rewards/exchange/{rewardId}?token={token}")
    AsyncOperation exchange(@PathVariable("rewardId") String rewardId,
            @Param("addressId") String addressId, AsyncCallback callback);

    /**
     * Searches stores under /stores/list/reward by keyword, paged like the other lists.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/stores/list/reward?token={token}&keyword={keyword}&page={page}&pageSize={pageSize}")
    AsyncOperation getRewardStores(@PathVariable("keyword") String keyword,
            @PathVariable("page") int page,
            @PathVariable("pageSize") int pageSize, AsyncCallback callback);
    
    /**
     * Both game methods live under /games, and getPoints sends only the token slot.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/games/getPoints/?token={token}")
    AsyncOperation getPoints(AsyncCallback callback);
    
    /**
     * gamePoints is an int form value posted to the exchange endpoint.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/games/exchangePoints?token={token}")
    AsyncOperation exchangePoints(@Param("gamePoints") int gamePoints, AsyncCallback callback);

}
