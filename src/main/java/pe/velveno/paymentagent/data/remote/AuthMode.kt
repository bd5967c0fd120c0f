package pe.velveno.paymentagent.data.remote

/** Which auth interceptor a Retrofit client layers on top of the shared one. */
enum class AuthMode { NONE, DEVICE, USER }
