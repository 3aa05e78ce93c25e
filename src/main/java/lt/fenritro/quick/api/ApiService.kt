/*
 * Declares the backend endpoints as Retrofit suspend functions, so each is called from a coroutine
 * and either returns the Gson-decoded body or throws, for example on a non-2xx status. Paths are
 * relative to the base URL that ApiClient sets, and ApiClient's interceptor attaches the bearer
 * token, so no method takes one. Optional query parameters default to null, and Retrofit then
 * leaves them out of the URL.
 */
package lt.fenritro.quick.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // --- Auth ---
    @POST("mobile/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @POST("mobile/logout")
    suspend fun logout(): Map<String, Boolean>

    /**
     * Uses the same LoginResponse type as login.
     */
    @GET("mobile/user")
    suspend fun user(): LoginResponse

    // Password reset
    @POST("mobile/forgot-password")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): MessageResponse

    @POST("mobile/reset-password")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): MessageResponse

    // Change password
    @POST("mobile/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): MessageResponse

    // --- Engine — leads ---
    @GET("mobile/engine/leads/{id}")
    suspend fun leadShow(@Path("id") id: Int): LeadWrap

    /**
     * The body defaults to OptOutRequest(), so callers can pass just the id and a body is still
     * sent.
     */
    @POST("mobile/engine/leads/{id}/opt-out")
    suspend fun optOut(@Path("id") id: Int, @Body body: OptOutRequest = OptOutRequest()): LeadWrap

    /**
     * Returns pages of leads, 200 per page unless perPage is given; since, city, category and
     * withPhone narrow the result only when they are non-null.
     */
    @GET("mobile/engine/sync")
    suspend fun syncLeads(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 200,
        @Query("since") since: String? = null,
        @Query("city") city: String? = null,
        @Query("category") category: String? = null,
        @Query("with_phone") withPhone: Int? = null,
    ): SyncResponse

    @GET("mobile/engine/meta")
    suspend fun engineMeta(): MetaResponse

    @GET("mobile/engine/stats")
    suspend fun engineStats(): StatsResponse

    /**
     * With no arguments this sends mode=selected, require_sms_body=1 and limit=500, so callers
     * only need to pass the filters.
     */
    @GET("mobile/engine/auto-sms-candidates")
    suspend fun autoSmsCandidates(
        @Query("mode") mode: String = "selected",
        @Query("city") city: String? = null,
        @Query("category") category: String? = null,
        @Query("require_sms_body") requireSmsBody: Int = 1,
        @Query("limit") limit: Int = 500,
    ): AutoSmsCandidatesResponse

    // --- Outreach ---
    @PATCH("mobile/engine/leads/{id}/outreach")
    suspend fun updateOutreach(@Path("id") id: Int, @Body body: OutreachRequest): LeadWrap

    @GET("mobile/engine/follow-ups")
    suspend fun followUps(): FollowUpsResponse

    // --- SMS ---
    @POST("mobile/engine/sms/generate")
    suspend fun generateSms(@Body body: GenerateSmsRequest): GenerateSmsResponse

    /**
     * A POST that carries only the lead id in the path and has no body.
     */
    @POST("mobile/engine/leads/{id}/short-link")
    suspend fun shortLink(@Path("id") id: Int): ShortLinkResponse

    @POST("mobile/engine/sms/delivery")
    suspend fun smsDelivery(@Body body: SmsDeliveryRequest): SmsDeliveryResponse

    // --- LeadVault ---
    @POST("mobile/engine/leads/{id}/action")
    suspend fun logAction(@Path("id") id: Int, @Body body: LeadActionRequest): LeadWrap

    @POST("mobile/engine/leads/select")
    suspend fun bulkSelect(@Body body: BulkSelectRequest): BulkSelectResponse

    @POST("mobile/engine/leads/push")
    suspend fun pushLeads(@Body body: PushLeadsRequest): PushLeadsResponse

    @POST("mobile/engine/actions/sync")
    suspend fun syncActions(@Body body: SyncActionsRequest): SyncActionsResponse

    // --- Roi ---
    @GET("mobile/engine/roi")
    suspend fun roi(): RoiResponse

    // --- Templates ---
    @GET("mobile/engine/templates")
    suspend fun templates(): TemplatesResponse

    @POST("mobile/engine/templates")
    suspend fun storeTemplate(@Body body: TemplateStoreRequest): TemplateStoreResponse

    // --- Billing ---
    @POST("mobile/billing/checkout")
    suspend fun billingCheckout(@Body body: BillingCheckoutRequest): BillingCheckoutResponse

    /**
     * Decodes straight into SubscriptionStatus rather than into a wrapper.
     */
    @GET("mobile/billing/status")
    suspend fun billingStatus(): SubscriptionStatus

    // --- Quick ---
    @GET("mobile/quick/uzduotys")
    suspend fun tasks(@Query("limit") limit: Int = 10): TasksResponse

    @POST("mobile/quick/issaugoti")
    suspend fun saveTask(@Body body: SaveTaskRequest): SaveTaskResponse

    /**
     * Takes no body; the id in the path alone selects the task.
     */
    @POST("mobile/quick/uzduotis/{id}/perjungti")
    suspend fun toggleTask(@Path("id") id: Int): ToggleResponse
}
