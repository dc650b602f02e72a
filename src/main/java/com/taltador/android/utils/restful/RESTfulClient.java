/*
 * Turns annotated interface methods into asynchronous HTTP calls, and also fetches images and raw
 * bytes in the background. getClientProxy builds one dynamic proxy per interface and caches it.
 * The proxy's handler sorts call arguments by their parameter annotations into callbacks, request
 * parameters and path variables. It resolves the method's Endpoint URI against a prefix URL and
 * runs a RESTfulAsyncTask. All tasks share one lazily created HttpClient and one HttpContext whose
 * cookie store keeps cookies between requests until wipeCookies clears it. Each task hands its
 * result to AsyncCallback, sending an Exception result to error and anything else to success.
 */
package com.taltador.android.utils.restful;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Header;
import com.taltador.android.utils.restful.annotation.Id;
import com.taltador.android.utils.restful.annotation.JsonBody;
import com.taltador.android.utils.restful.annotation.Outside;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class RESTfulClient {
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static RESTfulClient defaultClient = null;
	private static final String TAG = RESTfulClient.class.getSimpleName();
	
	public static RESTfulClient getInstance(){
		if(defaultClient==null){
			defaultClient = new RESTfulClient();
		}
		return defaultClient;
	}
	
	/**
	 * Default prefix taken from HttpAssistant.getServerURL(), used when the interface's Outside
	 * settings give no uri.
	 */
	private URL siteURL;
	private volatile HttpClient httpClient;
	private final HttpContext httpContext = new BasicHttpContext();
	private final CookieStore cookieStore = new BasicCookieStore();
	/**
	 * Keyed by interface class, so repeated getClientProxy calls for one interface return the same
	 * proxy.
	 */
	private final ConcurrentMap<Class<?>, Object> proxies =
        new ConcurrentHashMap<Class<?>, Object>();
    
	private RESTfulClient(){
		try {
			this.siteURL = new URL(HttpAssistant.getServerURL());
		} catch (MalformedURLException e) {
			throw new RuntimeException("Invalid default URL.");
		}
		// Stores the cookie store under the attribute HttpClient reads, so every execute with
		// httpContext saves received cookies and sends them back.
		this.httpContext.setAttribute("http.cookie-store", cookieStore);
	}
	
	/**
	 * On a cache miss a new proxy is created and stored, and the value returned by putIfAbsent is
	 * used; the new proxy is the fallback when that is null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends RESTfulClientProxy> T getClientProxy(Class<? extends T> clientProxy){
		Object proxy = proxies.get(clientProxy);
        if (null != proxy) {
            return clientProxy.cast(proxy);
        }
        Object tmp = create(clientProxy);
        proxies.put(clientProxy, tmp);
        proxy = proxies.putIfAbsent(clientProxy, tmp);
        if(null == proxy){
        	proxy = tmp; 
        }
        return clientProxy.cast(proxy);
	}
	
	/**
	 * Created on first use and then shared by the image, file and RESTful tasks.
	 */
	public HttpClient getHttpClient(){
		if(httpClient==null){
			httpClient = HttpClientFactory.createSimpleHttpClient();
		}
		return httpClient;
	}
	
	public HttpContext getHttpContext(){
		return httpContext;
	}
	
	public AsyncOperation getImage(String imageURL, final AsyncCallback callback){
		return getImage(imageURL, callback, null);
	}
	
	/**
	 * Downloads and decodes a bitmap on a background task; BitmapFactory gives null for
	 * undecodable data, and that null still reaches success. A null id is replaced by a random
	 * UUID string. The returned task lets the caller cancel.
	 */
	public AsyncOperation getImage(String imageURL, final AsyncCallback callback,
			final Object id){
		Log.i("GetImage:", imageURL);
		ImageRequestAsyncTask task = new ImageRequestAsyncTask(){
			
			@Override
            protected void onPostExecute(Object result){
                if(result instanceof Exception){
                	callback.error((Exception)result, id);
                }else{
                	if(id==null){
                		callback.success(result, UUID.randomUUID().toString());
                	}else{
                		callback.success(result, id);
                	}
                }
            }
		};
		task.execute(imageURL);
		return task;
	}
	
	public AsyncOperation getFile(String url, final AsyncCallback callback){
		return getFile(url, callback, null);
	}
	
	/**
	 * Same flow as getImage, but the success result is the whole response body as a byte array.
	 */
	public AsyncOperation getFile(String url, final AsyncCallback callback,
			final Object id){
		Logger.i("GetFile:", url);
		FileRequestAsyncTask task = new FileRequestAsyncTask(){
			
			@Override
            protected void onPostExecute(Object result){
                if(result instanceof Exception){
                	callback.error((Exception)result, id);
                }else{
                	if(id==null){
                		callback.success(result, UUID.randomUUID().toString());
                	}else{
                		callback.success(result, id);
                	}
                }
            }
		};
		task.execute(url);
		return task;
	}
	
	/**
	 * Affects every later request made through this client and all its proxies, since they share
	 * one cookie store.
	 */
	public void wipeCookies(){
		cookieStore.clear();
	}
	
	private String getUrl(URL outURL, String uri){
		try{
			return outURL.toString()+uri;
		}catch (Exception e) {
			throw new IllegalStateException("Invalid URI: "+uri);
		}
	}
	
	/**
	 * For each interface, finds the type that carries Outside and builds an OutsideProxy from it.
	 * With autoProxy set, the proxy is a new instance of the outsideProxy class; otherwise its
	 * uri() returns Outside.uri. When several interfaces carry Outside the last one wins. If none
	 * does, op stays null and requests use siteURL.
	 */
	private Object create(final Class<?> ...iface){
        ClassLoader loader = RESTfulClient.class.getClassLoader();
        OutsideProxy op = null;
        for(Class<?> clz:iface){
        	if(clz==null)throw new IllegalArgumentException("Interface must not be null.");
        	clz = findOutsideType(clz);
        	// walk up the hierarchy until an @Outside declaration is found
        	do{
	        	// For an interface getSuperclass returns null, so on interfaces this loop checks
	        	// only the type found by findOutsideType.
	        	if(clz.isAnnotationPresent(Outside.class)){
	        		final Outside out = clz.getAnnotation(Outside.class);
	        		try {
	        			if(out.autoProxy()){
	        				try {
								op = out.outsideProxy().newInstance();
							} catch (Exception e) {
								e.printStackTrace();
								throw new RuntimeException("Invalid OutsideProxy or URL in OutsideProxy is Invalid.");
							}
	        			}else{
	        				op = new OutsideProxy(){
		        				@Override
		        				public String uri() {
		        					return out.uri();
		        				}
	        				};
	        			}
					} catch (Exception e) {
						throw new RuntimeException("Invalid default URL.");
					}
	        		break;
	        	}
        	}while((clz = clz.getSuperclass())!=null);
        }
        return Proxy.newProxyInstance(loader, iface, new ClientProxyInvocationHandler(op));
    }
	
	/**
	 * Depth-first search through the super-interfaces that returns the first annotated type, or
	 * the argument itself when no annotated type is found.
	 */
	private static Class<?> findOutsideType(Class<?> clz){
		if(clz.isAnnotationPresent(Outside.class)) return clz;
		for(Class<?> parent : clz.getInterfaces()){
			Class<?> found = findOutsideType(parent);
			if(found.isAnnotationPresent(Outside.class)) return found;
		}
		return clz;
	}
	
	private class ClientProxyInvocationHandler implements InvocationHandler{

		private OutsideProxy op;
		
		public ClientProxyInvocationHandler(OutsideProxy op) {
			this.op = op;
		}
		
		/**
		 * Evaluated on every request, so an OutsideProxy whose uri() changes is picked up each
		 * time.
		 */
		private URL getPrefixURL(){
			URL prefixURL = null;
			if(op!=null&&!isEmpty(op.uri())){
				try{
					prefixURL = new URL(op.uri());
				}catch(MalformedURLException e){
					throw new RuntimeException("Invalid default URL.");
				}
			}else{
				prefixURL = siteURL;
			}
			return prefixURL;
		}
		
		private boolean isEmpty(String string){
			return string==null||string.length()==0;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// Answers RESTfulClientProxy.getClient locally, without any HTTP call.
			if("getClient".equals(method.getName()) && parameterLength(method, 0)){
				return RESTfulClient.this;
			}
			return invokeRESTfulMethod(method, args);
		}
		
		private boolean parameterLength(Method method, int length) {
	        Class<?>[] actualParameterTypes = method.getParameterTypes();
	        return actualParameterTypes.length == length;
	    }
		
		@SuppressWarnings("unchecked")
		private Object invokeRESTfulMethod(Method method, Object[] args) throws Throwable{
			Object id = UUID.randomUUID().toString();
			final Annotation[][] pas = method.getParameterAnnotations();
			final List<AsyncCallback> callbacks = new ArrayList<AsyncCallback>();
			final HttpAssistant.HashElement params = HttpAssistant.buildParams();
			final Map<String, Object> pathVariables = new HashMap<String, Object>();
			boolean paramFlag = false;
			boolean bodyFlag = false;
			String url = null;
			HttpMethod httpMethod = null;
			HttpParser httpParser = null;
			for(int i=0; args!=null && i<args.length; i++){
				// Callbacks are kept out of the parameters; several callback arguments all receive
				// the result.
				if(args[i] instanceof AsyncCallback){
					callbacks.add((AsyncCallback)args[i]);
				}else{
					//由序列来加入参数
					if(args[i] instanceof List<?>){
						// A List argument's items are added as they are, on top of anything its
						// annotations add.
						params.addAll((List)args[i]);
					}
					if(pas[i] != null)
					for(Annotation pa:pas[i]){
						if(pa instanceof Id){
							id = args[i];
						}else if(pa instanceof PathVariable){
							PathVariable pv = (PathVariable)pa;
							pathVariables.put(pv.value(), args[i]);
						}else if(pa instanceof Param){
							paramFlag = true;
							Param param = (Param)pa;
							params.add(param.value(), args[i]);
						}else if(pa instanceof Header){
							Header header = (Header)pa;
							HeaderParamPair headerParamPair = new HeaderParamPair(header.value(), args[i]);
							params.add(headerParamPair);
						}else if(pa instanceof JsonBody){
							bodyFlag = true;
							JsonBody jsonBody = (JsonBody)pa;
							BodyParamPair bodyParamPair = new BodyParamPair(jsonBody.value(), args[i], "json");
							params.add(bodyParamPair);
						}
					}
				}
			}
			// Param and JsonBody arguments are not allowed together in one method.
			if(paramFlag&&bodyFlag){
				throw new IllegalArgumentException("param and body must not be coexistent.");
			}
			// Without Endpoint, url, httpMethod and httpParser stay null. The task then fails in
			// doInBackground, and the caught exception goes to the callbacks' error.
			if(method.isAnnotationPresent(Endpoint.class)){
				Endpoint endpoint = method.getAnnotation(Endpoint.class);
				String uri = endpoint.uri();
				if(uri==null)
					throw new IllegalArgumentException("URI must not be null.");
				if(endpoint.hanlerUri()!=null){
					// The handler rewrites the raw URI first, and PathParser then fills
					// placeholders from pathVariables.
					uri = endpoint.hanlerUri().pretreatment(uri, pathVariables);
				}		
				url = getUrl(getPrefixURL(), PathParser.getIntance().resolve(uri, pathVariables));
				httpMethod = endpoint.method();
				if(httpMethod==null)
					throw new IllegalArgumentException("method must not be null.");
				httpParser = endpoint.parser();
				if(httpParser==null)
					throw new IllegalArgumentException("parser must not be null.");
			}
			// Final copy so the anonymous task can pass the resolved id to the callbacks.
			final Object id2 = id;
			RESTfulAsyncTask task = new RESTfulAsyncTask(url, httpMethod, httpParser){

				@Override
	            protected void onPostExecute(Object result) {
	                if (result instanceof Exception) {
	                    for (AsyncCallback callback : callbacks)
	                        callback.error((Exception) result, id2);
	                } else {
	                    for (AsyncCallback callback : callbacks)
	                        callback.success(result, id2);
	                }
	            }
			};
			// The id and the built parameter list become objects[0] and objects[1] in
			// doInBackground.
			task.execute(id, params.build());
			// Returns the task only when the declared return type accepts an AsyncOperation, such
			// as AsyncOperation or Object; void methods get null.
			if(method.getReturnType().isAssignableFrom(AsyncOperation.class)) return task;
			return null;
		}
	}
	
	/**
	 * Result is a Bitmap, or an Exception from the request or from cleanup.
	 */
	private abstract class ImageRequestAsyncTask extends AsyncTask<Object, Void, Object> implements
        AsyncOperation {

        @Override
        public void cancel() {
            cancel(true);
        }

        @Override
        protected Object doInBackground(Object... objects) {
        	HttpEntity httpEntity = null;
        	InputStream inStream = null;
        	Bitmap bitmap = null;
        	
        	String imageURL = (String)objects[0];
			try{
				HttpUriRequest req = new HttpGet(imageURL);
				HttpResponse response = getHttpClient().execute(req, httpContext);
				httpEntity = response.getEntity();
				// A 32 KB buffer wraps the entity stream.
				inStream = new BufferedInputStream(httpEntity.getContent(), 32 * 1024);
				bitmap = BitmapFactory.decodeStream(inStream);
			}catch (Exception e) {
				return e;
			}finally{
				Exception e = null;
				try{
					if(inStream!=null){
						inStream.close();
					}
				}catch (IOException e2) {
					e = e2;
				}
				
				try{
					if(httpEntity!=null){
						httpEntity.consumeContent();
					}
				}catch (IOException e2) {
					e = e2;
				}
				
				// A return inside finally replaces whatever try produced, so a close or consume
				// failure wins over both the bitmap and an earlier exception.
				if(e!=null) return e;
			}
        	return bitmap;
        }
    }
	
	/**
	 * Reads the whole response body into memory, 100 bytes per read. Cleanup failures replace the
	 * result, as in the image task.
	 */
	private abstract class FileRequestAsyncTask extends AsyncTask<Object, Void, Object> implements
	    AsyncOperation {
	
	    @Override
	    public void cancel() {
	        cancel(true);
	    }
	
	    @Override
	    protected Object doInBackground(Object... objects) {
	    	HttpEntity httpEntity = null;
	    	InputStream inStream = null;
	    	
	    	String fileURL = (String)objects[0];
	    	byte[] b = null;
			try{
				HttpUriRequest req = new HttpGet(fileURL);
				HttpResponse response = getHttpClient().execute(req, httpContext);
				httpEntity = response.getEntity();
				inStream = new BufferedInputStream(httpEntity.getContent(), 32 * 1024);
				
				ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
				byte[] buff = new byte[100];
				int rc = 0;
				while ((rc = inStream.read(buff, 0, 100)) > 0) {
					swapStream.write(buff, 0, rc);
				}
				b = swapStream.toByteArray();
				inStream.read(b, 0, b.length);
			}catch (Exception e) {
				return e;
			}finally{
				Exception e = null;
				try{
					if(inStream!=null){
						inStream.close();
					}
				}catch (IOException e2) {
					e = e2;
				}
				
				try{
					if(httpEntity!=null){
						httpEntity.consumeContent();
					}
				}catch (IOException e2) {
					e = e2;
				}
				
				if(e!=null) return e;
			}
		    return b;
	    }
	}	
	 
	/**
	 * The URL, method and parser are fixed when the task is created; only the id and parameters
	 * arrive through execute.
	 */
	private abstract class RESTfulAsyncTask extends AsyncTask<Object, Void, Object> implements AsyncOperation {

		private final String url;
		private final HttpMethod httpMethod;
		private final HttpParser httpParser;
		
		public RESTfulAsyncTask(String url, HttpMethod httpMethod, HttpParser httpParser){
			this.url = url;
			this.httpMethod = httpMethod;
			this.httpParser = httpParser;
		}
		
		@Override
		public void cancel(){
			cancel(true);
		}
		
		/**
		 * A failure while executing the request or parsing the response becomes the result. A
		 * failure to consume the entity afterwards overrides the parsed result.
		 */
		private Object performHttpRequest(Object id, HttpUriRequest request) {
			Object res = null;
			HttpEntity entity = null;
			try {
				if(HttpAssistant.DEBUG_ENABLED) Log.d(TAG, "[Request] URL:"+url);
				HttpResponse resp = getHttpClient().execute(request, httpContext);
		        entity = resp.getEntity();
		        res = httpParser.parse(entity);
			} catch (Exception e){
				res = e;
			}finally{
				Exception e = null;
				try{
					if(entity!=null){
						entity.consumeContent();
					}
				}catch(IOException e2){
					e = e2;
				}
				if(e!=null) return e;
			}
	        return res;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... objects) {
			Object res = null;
			try{
				Object id = objects[0];
				List<ParamPair> params = (List<ParamPair>) objects[1];
				HttpUriRequest request = httpMethod.newRequest(url, params);
				res = performHttpRequest(id, request);
			}catch (Exception e){
				res = e;
			}
			return res;
		}

	}
}
