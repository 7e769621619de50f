/*
 * Fixes a Guava ListenableFuture to a nullable value, so that transforms can return it.
 */
package concurrent

import com.google.common.util.concurrent.ListenableFuture

interface ObservableFuture : ListenableFuture<Any?>
