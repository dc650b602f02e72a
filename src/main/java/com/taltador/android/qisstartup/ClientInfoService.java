/*
 * Declares a REST client interface whose calls are described only by annotations: the base uri on
 * the type, and each method's HTTP method and endpoint path.
 */
package com.taltador.android.qisstartup;

import com.taltador.android.utils.restful.HttpMethod;
import com.taltador.android.utils.restful.RESTfulClientProxy;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Outside;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

import java.io.File;

@Outside(uri = "http://203.0.113.10:7777/info")
public interface ClientInfoService extends RESTfulClientProxy {

  /**
   * The four path arguments fill the matching braces in the uri. The file goes as the multipart
   * part named "upload", and completion is reported to asyncCallback while the returned
   * AsyncOperation represents the call.
   */
  @Endpoint(method = HttpMethod.MultipartPOST, uri = "/rest/errors/{projectName}/{versionNum}/{type}/{extInfo}/upload?token={token}")
  AsyncOperation uploadErrorFile(@PathVariable("projectName") String projectName,
                                 @PathVariable("versionNum") String versionNum,
                                 @PathVariable("type") String type,
                                 @PathVariable("extInfo") String extInfo,
                                 @Param("upload") File errorFile,
                                 AsyncCallback asyncCallback);
}
