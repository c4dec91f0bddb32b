/*
 * Drives one virtual user's scripted sign-in, cache-seeding, sign-off and second sign-in against
 * an analytics web host and its separate login host, once per iteration. The framework calls
 * initialize once, then run on each iteration, and finish at the end. Each iteration first
 * advances the databank so that the db.databank placeholders (host, login-host, username,
 * password) resolve to a fresh record. Values pulled from one response with solveXPath are stored
 * as web.* variables and fed into later URLs and form fields through {{name,fallback}}
 * placeholders. In these placeholders the text after the comma is used when the variable is unset.
 */
import oracle.oats.scripting.modules.adfload.api.AdfLoadService;
import oracle.oats.scripting.modules.basic.api.IteratingVUserScript;
import oracle.oats.scripting.modules.basic.api.ScriptService;
import oracle.oats.scripting.modules.http.api.HTTPService;
import oracle.oats.scripting.modules.http.api.Header;

/**
 * Holds no state of its own; all session state such as cookies, variables and the databank cursor
 * lives in the injected services.
 */
public class script extends IteratingVUserScript { 

    /**
     * Injected by the framework before initialize runs; it issues every request and holds the
     * variables that solveXPath sets.
     */
    @ScriptService
    HTTPService http;
    /**
     * Injected alongside http, but no method here calls it.
     */
    @ScriptService
    AdfLoadService adfload;

    /**
     * Runs once per virtual user before any iteration, so these settings apply to every request
     * that run makes.
     */
    @Override
    public void initialize() throws Exception {
        
        // Sends a fixed browser identity so that the servers respond as they would to that
        // browser.
        http.setUserAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; .NET4.0C; .NET4.0E)");
        http.setAcceptLanguage("en-US");
        
    }
        

    /**
     * Five named steps run in a fixed order, and each beginStep is closed by endStep before the
     * next begins, so timings are grouped per step.
     */
    @Override
    public void run() throws Exception {
        // Must run before any request, because every URL below resolves db.databank fields from
        // the current record.
        getDatabank("databank").getNextDatabankRecord();
        beginStep("[1] Sign In", 0);
        {
            // Unauthenticated request for the analytics root, whose response supplies the login
            // form that the following XPath extractions read.
            http.get(99, "https://{{db.databank.host,bi.tenant.example}}/analytics/", null, null, true, "UTF8", "UTF8");
            // Each solveXPath reads the response of the request just before it, so these
            // extractions must stay directly after the get above. The form action found here
            // becomes the path that step 2 posts to.
            http.solveXPath("web.formaction.loginForm", ".//FORM[@name='loginForm']/@action", "/oam/server/auth_cred_submit", 0, HTTPService.EncodeOptions.None);
            http.solveXPath("web.input.requestid", ".//INPUT[@name='request_id']/@value", "2866393212165846413", 0, HTTPService.EncodeOptions.None);
            http.solveXPath("web.input.oammt", ".//INPUT[@name='oam_mt']/@value", "null", 0, HTTPService.EncodeOptions.None);
            http.solveXPath("web.input.ovm", ".//INPUT[@name='ovm']/@value", "null", 0, HTTPService.EncodeOptions.None);
            http.solveXPath("web.input.cloud", ".//INPUT[@name='cloud']/@value", "null", 0, HTTPService.EncodeOptions.None);
            // The nested host placeholder resolves to the same db.databank.host, with the inner
            // fallback used only when that field is unset.
            http.solveXPath("web.link.ForgotPassword", ".//A[text()='Forgot Password']/@href", "https://{{db.databank.login-host,login.tenant.example}}:443/admin/faces/pages/forgotpwd.jspx?backUrl=https%3A%2F%2F{{db.databank.host,{{db.databank.host,bi.tenant.example}}}}%3A443%2Fanalytics%2Fsaw.dll%3Fbieehome%26startPage%3D1", 0, HTTPService.EncodeOptions.None);
            http.solveXPath("web.input.registrationUrl", ".//INPUT[@name='registrationUrl']/@value", "https://{{db.databank.login-host,login.tenant.example}}:443/oim/faces/pages/USelf.jspx?OP_TYPE=SELF_REGISTRATION&T_ID=Self-Register%20User&E_TYPE=USELF&backUrl=https%3A%2F%2F{{db.databank.host,{{db.databank.host,bi.tenant.example}}}}%3A443%2Fanalytics%2Fsaw.dll%3Fbieehome%26startPage%3D1", 0, HTTPService.EncodeOptions.None);
            http.solveXPath("web.input.trackRegistrationUrl", ".//INPUT[@name='trackRegistrationUrl']/@value", "https://{{db.databank.login-host,login.tenant.example}}:443/oim/faces/pages/USelf.jspx?E_TYPE=USELF&OP_TYPE=UNAUTH_TRACK_REQUEST&backUrl=https%3A%2F%2F{{db.databank.host,bi.tenant.example}}%3A443%2Fanalytics%2Fsaw.dll%3Fbieehome%26startPage%3D1", 0, HTTPService.EncodeOptions.None);
            // Static images for the login page, fetched so that the step's timing includes them;
            // they take a null request charset, unlike the page requests.
            http.get(124, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/topmidmedium.png", null, null, true, null, "GB18030");
            http.get(108, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/m_bg_global.png", null, null, true, null, "GB18030");
            http.get(112, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/background_blue_whitegradient_.png", null, null, true, null, "GB18030");
            http.get(128, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/leftmidmedium.png", null, null, true, null, "GB18030");
            http.get(120, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/rightmedium.png", null, null, true, null, "GB18030");
            http.get(116, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/leftmedium.png", null, null, true, null, "GB18030");
            http.get(136, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/rightmidmedium.png", null, null, true, null, "GB18030");
            http.get(132, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/bottommidmedium.png", null, null, true, null, "GB18030");
        }
        endStep();
        // Depends on step 1, since every web.* variable posted here was extracted there.
        beginStep("[2] Signing in...", 0);
        {
            // Submits the login form to the extracted action path, echoing back each hidden field
            // from step 1 together with the databank credentials. If an extraction found nothing,
            // the fallback after the comma is sent instead.
            http.post(140, "https://{{db.databank.login-host,login.tenant.example}}{{web.formaction.loginForm,/oam/server/auth_cred_submit}}", null, http.postdata(new HTTPService.Param[] {
                http.param("userid", "{{db.databank.username}}"),
                http.param("password", "{{db.databank.password}}"),
                http.param("request_id", "{{web.input.requestid,2866393212165846413}}"),
                http.param("oam_mt", "{{web.input.oammt,null}}"),
                http.param("ovm", "{{web.input.ovm,null}}"),
                http.param("cloud", "{{web.input.cloud,null}}"),
                http.param("forgotPasswordUrl", "{{web.link.ForgotPassword,https://{{db.databank.login-host,login.tenant.example}}:443/admin/faces/pages/forgotpwd.jspx?backUrl=https%3A%2F%2F{{db.databank.host,bi.tenant.example}}%3A443%2Fanalytics%2Fsaw.dll%3Fbieehome%26startPage%3D1}}"),
                http.param("registrationUrl", "{{web.input.registrationUrl,https://{{db.databank.login-host,login.tenant.example}}:443/oim/faces/pages/USelf.jspx?OP_TYPE=SELF_REGISTRATION&T_ID=Self-Register%20User&E_TYPE=USELF&backUrl=https%3A%2F%2F{{db.databank.host,bi.tenant.example}}%3A443%2Fanalytics%2Fsaw.dll%3Fbieehome%26startPage%3D1}}"),
                http.param("trackRegistrationUrl", "{{web.input.trackRegistrationUrl,https://{{db.databank.login-host,login.tenant.example}}:443/oim/faces/pages/USelf.jspx?E_TYPE=USELF&OP_TYPE=UNAUTH_TRACK_REQUEST&backUrl=https%3A%2F%2F{{db.databank.host,bi.tenant.example}}%3A443%2Fanalytics%2Fsaw.dll%3Fbieehome%26startPage%3D1}}"),
                http.param("Languages", "en-us")
            }), null, true, "UTF8", "UTF8");
            // Reads the post's response for the hidden iframe source, which step 3 requests next.
            http.solveXPath("web.framesrc.hiddeniframe", ".//IFRAME[@title='hidden iframe']/@src", "/analytics/saw.dll?CacheStaticFiles&timeout=3", 0, HTTPService.EncodeOptions.None);
        }
        endStep();
        // Loads the pages that follow a successful sign-in, and each extraction here is again tied
        // to the request just before it.
        beginStep("[3] CacheSeeding", 0);
        {
            // Requests the iframe path taken from the sign-in response, with a fallback when that
            // variable is unset.
            http.get(148, "https://{{db.databank.host,bi.tenant.example}}{{web.framesrc.hiddeniframe,/analytics/saw.dll?CacheStaticFiles&timeout=3}}", null, null, true, "UTF8", "UTF8");
            // Posts startPage=1 to the bieehome query, and the response of this post holds the
            // second hidden iframe read below.
            http.post(164, "https://{{db.databank.host,bi.tenant.example}}/analytics/saw.dll", http.querystring(new HTTPService.Param[] {
                http.param("bieehome")
            }), http.postdata(new HTTPService.Param[] {
                http.param("startPage", "1")
            }), null, true, "UTF8", "UTF8");
            http.solveXPath("web.framesrc.hiddeniframe_1", ".//IFRAME[@title='hidden iframe']/@src", "/analytics/saw.dll?CacheStaticFiles", 0, HTTPService.EncodeOptions.None);
            // The CheckAuthStatus call is made twice in a row, each as its own timed request.
            http.get(156, "https://{{db.databank.host,bi.tenant.example}}/analytics/saw.dll", http.querystring(new HTTPService.Param[] {
                http.param("CheckAuthStatus")
            }), null, true, "UTF8", "UTF8");
            http.get(160, "https://{{db.databank.host,bi.tenant.example}}/analytics/saw.dll", http.querystring(new HTTPService.Param[] {
                http.param("CheckAuthStatus")
            }), null, true, "UTF8", "UTF8");
            http.get(168, "https://{{db.databank.host,bi.tenant.example}}{{web.framesrc.hiddeniframe_1,/analytics/saw.dll?CacheStaticFiles}}", null, null, true, "UTF8", "UTF8");
        }
        endStep();
        // Ends the session on the analytics host, so step 5 begins again from an unauthenticated
        // state.
        beginStep("[4] Single Sign-Off", 0);
        {
            // The Logoff flag is sent as a bare query parameter with no value.
            http.get(176, "https://{{db.databank.host,bi.tenant.example}}/analytics/saw.dll", http.querystring(new HTTPService.Param[] {
                http.param("Logoff")
            }), null, true, "UTF8", "UTF8");
        }
        endStep();
        // Repeats the opening request after sign-off, but submits no credentials, so the iteration
        // ends at the login page.
        beginStep("[5] Sign In", 0);
        {
            // This path has no trailing slash, unlike the one in step 1.
            http.get(184, "https://{{db.databank.host,bi.tenant.example}}/analytics", null, null, true, "UTF8", "UTF8");
            // Each image here carries Cache-Control max-age=0, applied as a Modify header action,
            // so the images are revalidated rather than taken from the cache filled in step 1.
            http.get(218, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/m_bg_global.png", null, http.headers(new Header[] {
                http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
            }), true, null, "GB18030");
            http.get(214, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/leftmedium.png", null, http.headers(new Header[] {
                http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
            }), true, null, "GB18030");
            http.get(194, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/background_blue_whitegradient_.png", null, http.headers(new Header[] {
                http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
            }), true, null, "GB18030");
            http.get(202, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/topmidmedium.png", null, http.headers(new Header[] {
                http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
            }), true, null, "GB18030");
            http.get(198, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/rightmedium.png", null, http.headers(new Header[] {
                http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
            }), true, null, "GB18030");
            http.get(206, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/rightmidmedium.png", null, http.headers(new Header[] {
                http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
            }), true, null, "GB18030");
            http.get(210, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/leftmidmedium.png", null, http.headers(new Header[] {
                http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
            }), true, null, "GB18030");
            http.get(222, "https://{{db.databank.login-host,login.tenant.example}}/fusion_apps/global/images/bottommidmedium.png", null, http.headers(new Header[] {
                http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
            }), true, null, "GB18030");
        }
        endStep();
    }
        
    /**
     * Left empty, so nothing is released or reported after the last iteration.
     */
    @Override
    public void finish() throws Exception {
        
    } 
}
