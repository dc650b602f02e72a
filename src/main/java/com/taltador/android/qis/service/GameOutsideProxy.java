/*
 * Supplies ServerConfig.GAME_BASE_URL as the base URI that GameService's @Outside annotation
 * refers to.
 */
package com.taltador.android.qis.service;

import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.utils.restful.OutsideProxy;

public class GameOutsideProxy implements OutsideProxy {

    @Override
    public String uri() {
        return ServerConfig.GAME_BASE_URL;
    }
}
