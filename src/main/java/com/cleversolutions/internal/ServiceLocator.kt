/*
 * Global ContextService holder; reading it before assignment throws.
 */
package com.cleversolutions.internal

object ServiceLocator {
    lateinit var contextService: ContextService
}
