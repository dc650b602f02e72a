/*
 * Declares miscellaneous calls: store search, app feedback, about, policy and terms texts,
 * social-network links, and survey listing and submission. Each follows the same pattern: an
 * @Endpoint template, @PathVariable values written into the URI, @Param values kept out of it, and
 * a trailing AsyncCallback.
 */
package com.taltador.android.qis.service;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

public interface MoreService extends RESTfulClientProxy {
    /**
     * type and keyword are Strings written into the query after latlng, zipCode, page and
     * pageSize.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/stores/list?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&type={type}&keyword={keyword}")
    AsyncOperation allStoreList(@PathVariable("latlng") String latlng,
                                @PathVariable("zipCode") String zipCode,
                                @PathVariable("page") int page,
                                @PathVariable("pageSize") int pageSize,
                                @PathVariable("type") String type,
                                @PathVariable("keyword") String keyword,
                                AsyncCallback callback);
    @Endpoint(method = HttpMethod.POST, uri = "/feedback/report/app?token={token}")
    AsyncOperation reportFeedback(@Param("extInfo") String extInfo, @Param("content") String content,  AsyncCallback callback);


    /**
     * This call and the policy, terms, social-network and survey-list calls take only the
     * callback, so the token is their sole URI value.
     */
    @Endpoint(method = HttpMethod.GET, uri = "/version/about?token={token}")
    AsyncOperation getAboutUs( AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/brands/policy?token={token}")
    AsyncOperation getPolicy( AsyncCallback callback);

    @Endpoint(method = HttpMethod.GET, uri = "/brands/terms_of_use?token={token}")
    AsyncOperation getTermsOfUse( AsyncCallback callback);


    @Endpoint(method = HttpMethod.GET, uri = "/brands/socialNetwork/list?token={token}")
    AsyncOperation getSocialNetwork( AsyncCallback callback);


    @Endpoint(method = HttpMethod.GET, uri = "/surveys/list?token={token}")
    AsyncOperation getSurveysList( AsyncCallback callback);



    /**
     * resultJson is a plain String, so the caller serializes any JSON before the call; ageRange
     * and gender are also sent as Strings alongside storeId.
     */
    @Endpoint(method = HttpMethod.POST, uri = "/surveys/save?token={token}")
    public abstract AsyncOperation addSurvey(@Param("storeId") String storeId,
                                             @Param("ageRange") String ageRange,
                                             @Param("gender") String gender,
                                             @Param("resultJson") String resultJson,
                                             AsyncCallback callback);
}
