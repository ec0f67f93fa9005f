/*
 * Reply wrapper: Gson fills result from the JSON result key, otherwise it stays null.
 */
package selsano.view.data.model.response

data class BaseResponse<T>(val result: T?)
