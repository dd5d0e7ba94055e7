package com.garvivel.admin.request

import com.garvivel.desktop.admin.BodyReader
import com.garvivel.desktop.admin.MessageDispatcher.RequestCallBack

/**
 * Describe an abstract request handler
 */
internal interface RequestHandler<T : Enum<T>, S : Enum<S>> {
    /**
     * Implementations may throw; RequestRouter.routeRequest catches the exception and reports it.
     */
    fun handle(body: BodyReader?, reply: RequestCallBack<S>?)
}
