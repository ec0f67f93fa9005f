/*
 * Reply wrapper whose payload sits under a data key, otherwise null.
 */
package selsano.view.data.model.response.common

data class DataResponse<T>(val data: T?)
