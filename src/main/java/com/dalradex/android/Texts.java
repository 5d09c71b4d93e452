/*
 * Provides the app's user-facing text in Chinese, English and French from one in-memory table
 * keyed by short string codes. Every lookup calls language() to turn the stored language
 * preference into a column index, so a changed preference applies on the next call. get() is the
 * core lookup. state() and error() are thin wrappers over it for status and error codes. error()
 * also remaps a few codes and falls back to a generic failure message. protocol() returns fixed
 * protocol display names, and only its fallback is localized.
 */
package com.dalradex.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Texts {
    /**
     * Maps each key to a three-element array whose positions 0, 1 and 2 hold the Chinese, English
     * and French text, matching the indices that language() returns. It is written only through
     * add(), which is private and called only from the static initializer. After class
     * initialization the map is only read, and the JVM's class-initialization guarantee makes
     * those entries visible to every thread.
     */
    private static final Map<String, String[]> words = new HashMap<>();

    static {
        // Each call stores a key with its Chinese, English and French strings in that order, and
        // the order must not change because language() picks the column by position. Keys are
        // case-sensitive, and a repeated key would silently replace the earlier entry because
        // HashMap.put overwrites.
        add("no_data", "暂无数据", "No data yet", "Aucune donnée");
        add("quota", "本周期总额度", "Cycle allowance", "Quota du cycle");
        add("cycle", "流量周期", "Data cycle", "Cycle de données");
        add("cycle_month", "每订阅月重置", "Each subscription month", "Chaque mois d’abonnement");
        add("cycle_30", "每 30 天重置", "Every 30 days", "Tous les 30 jours");
        add("cycle_total", "整个有效期累计", "Whole validity period", "Toute la période de validité");
        add("no_expiry", "不设到期日", "No expiry", "Sans expiration");
        add("beta_validity", "本轮内测期间", "During this beta", "Durant cette bêta");
        add("pending_activation", "等待服务激活，有效期从实际激活起计算。", "Awaiting activation; validity starts at activation.", "En attente d’activation ; la validité débute à l’activation.");
        add("buy", "选购套餐", "Choose a plan", "Choisir un forfait");
        add("redeem", "兑换码", "Redeem a code", "Échanger un code");
        add("usage", "套餐使用情况", "Plan usage", "Utilisation du forfait");
        add("upload_total", "累计上传", "Uploaded", "Données envoyées");
        add("download_total", "累计下载", "Downloaded", "Données reçues");
        add("billing_usage", "本计费周期的上传与下载。", "Upload and download in this billing cycle.", "Envoi et réception de ce cycle de facturation.");
        add("observed_usage", "统计窗口内用量，计费额度以上方套餐为准。", "Usage within the statistics window. Billed allowance is shown above.", "Usage de la période statistique. Le quota facturé figure ci-dessus.");
        add("window_start", "统计开始", "Period starts", "Début de période");
        add("window_end", "统计结束", "Period ends", "Fin de période");
        add("partial", "部分统计尚未齐全。", "Some statistics are incomplete.", "Certaines statistiques sont incomplètes.");
        add("updates", "应用更新", "App updates", "Mises à jour");
        add("update_check", "检查更新", "Check for updates", "Rechercher une mise à jour");
        add("update_checking", "正在检查…", "Checking…", "Vérification…");
        add("update_current", "已是最新版本", "Up to date", "À jour");
        add("update_available", "发现新版本", "Update available", "Mise à jour disponible");
        add("update_ready", "新版已下载，等待安装", "Ready to install", "Prête à installer");
        add("update_downloading", "正在下载新版…", "Downloading update…", "Téléchargement…");
        add("update_failed", "更新未完成，请重试。", "Update failed. Please retry.", "Échec de la mise à jour. Réessayez.");
        add("update_waiting", "等待 Wi-Fi 或稍后重试", "Waiting for Wi-Fi or retry", "En attente du Wi-Fi ou d’un nouvel essai");
        add("update_wifi", "仅在 Wi-Fi 下自动下载", "Auto-download on Wi-Fi only", "Téléchargement automatique en Wi-Fi");
        add("update_policy", "默认仅在 Wi-Fi 下自动下载；移动网络只提示。关闭后仅提示更新。安装始终需要你确认。", "Auto-download defaults to Wi-Fi only. Mobile data shows a prompt. Turn off for prompts only. Installation always needs your confirmation.", "Téléchargement automatique en Wi-Fi uniquement. Sur réseau mobile : notification. Désactivez pour être seulement averti. L’installation exige votre confirmation.");
        add("update_consent", "默认仅在 Wi-Fi 下自动下载。安装时需要安卓确认；更新前请断开 VPN。", "Updates download automatically on Wi-Fi by default. Android asks you to confirm installation. Disconnect the VPN first.", "Téléchargement en Wi-Fi par défaut. Android demandera votre confirmation. Déconnectez d’abord le VPN.");
        add("update_mobile", "当前不是可用的 Wi-Fi 连接。手动下载可能使用移动流量，是否继续？", "No usable Wi-Fi connection. Downloading manually may use mobile data. Continue?", "Aucun Wi-Fi utilisable. Le téléchargement manuel peut utiliser des données mobiles. Continuer ?");
        add("update_download", "下载新版", "Download update", "Télécharger");
        add("update_install", "安装新版", "Install update", "Installer");
        add("update_disconnect", "请先断开 VPN，再安装更新。", "Disconnect the VPN before installing.", "Déconnectez le VPN avant l’installation.");
        add("update_permission", "请允许 DalraDex 安装应用，返回后再次点击“安装新版”。", "Allow DalraDex to install apps, then return and tap Install update again.", "Autorisez DalraDex à installer des applications, puis revenez toucher Installer.");
        add("request_failed", "操作未完成，请稍后重试。", "Could not complete the request. Try again.", "Opération impossible. Réessayez.");
        add("redemption_unavailable", "兑换码无效、已使用或已停用。", "Code is invalid, used or disabled.", "Code invalide, utilisé ou désactivé.");
        add("entitlement_changed", "套餐状态已变化，请刷新后重新预览。", "Your plan changed. Refresh and review again.", "Votre forfait a changé. Actualisez puis vérifiez de nouveau.");
        add("replacement_required", "请确认替换当前套餐。", "Confirm replacing your current plan.", "Confirmez le remplacement du forfait.");
        add("subscription_exists", "已有自动续费订阅，请先在官网管理订阅。", "Manage your existing subscription on the website first.", "Gérez d’abord votre abonnement existant sur le site.");
        add("connect_tab", "连接", "Connect", "Connexion");
        add("account_tab", "账户", "Account", "Compte");
        add("settings_tab", "设置", "Settings", "Réglages");
        add("tagline", "自在连接，轻松启航。", "A calmer way to connect.", "Connectez-vous en toute sérénité.");
        add("preview", "安卓预览版", "ANDROID PREVIEW", "APERÇU ANDROID");
        add("idle", "已停泊 · 尚未连接", "At anchor · Disconnected", "Au port · Déconnecté");
        add("connecting", "正在寻找顺风航线", "Finding your route", "Recherche d’un itinéraire");
        add("connected", "已连接 · 安心航行", "Connected · Smooth sailing", "Connecté · Bon voyage");
        add("reconnecting", "网络恢复中 · 请稍候", "Restoring connection", "Rétablissement de la connexion");
        add("stopping", "正在收帆", "Disconnecting", "Déconnexion");
        add("error", "暂时未能启航", "Unable to connect", "Connexion impossible");
        add("connect", "扬帆连接", "Set sail", "Prendre le large");
        add("disconnect", "断开连接", "Disconnect", "Déconnecter");
        add("cancel", "取消连接", "Cancel", "Annuler");
        add("login_connect", "登录后启航", "Sign in to set sail", "Se connecter pour démarrer");
        add("route", "航线地区", "Destination", "Destination");
        add("auto", "自动推荐", "Recommended", "Recommandé");
        // Region codes such as JP and CA are stored as ordinary keys, so get() can translate a
        // two-letter region code directly. A region code with no entry here comes back from get()
        // unchanged.
        add("JP", "日本", "Japan", "Japon");
        add("CA", "加拿大", "Canada", "Canada");
        add("protocol", "连接协议", "Protocol", "Protocole");
        add("mode", "连接模式", "Connection mode", "Mode de connexion");
        add("global", "全局连接", "All device traffic", "Tout le trafic");
        add("upload", "上传速度", "Upload", "Envoi");
        add("download", "下载速度", "Download", "Réception");
        add("duration", "连接时长", "Connected for", "Durée");
        add("footnote", "从这里出发，与世界轻松相连。", "Your next connection starts here.", "Votre prochaine connexion commence ici.");
        add("welcome", "欢迎登船", "Welcome aboard", "Bienvenue à bord");
        add("login_hint", "使用你的 DalraDex 账号，继续新的航程。", "Use your DalraDex account to continue your journey.", "Retrouvez votre compte DalraDex pour continuer le voyage.");
        add("email", "邮箱", "Email", "Adresse e-mail");
        add("password", "密码", "Password", "Mot de passe");
        add("sign_in", "登录", "Sign in", "Se connecter");
        add("working", "请稍候…", "Please wait…", "Veuillez patienter…");
        add("register", "创建账号", "Create an account", "Créer un compte");
        add("forgot", "忘记密码", "Forgot password", "Mot de passe oublié");
        add("plan", "当前套餐", "Your plan", "Votre forfait");
        add("no_plan", "尚未分配套餐", "No plan assigned", "Aucun forfait");
        add("used", "本周期已用", "Used this cycle", "Utilisé ce cycle");
        add("remaining", "剩余流量", "Remaining", "Restant");
        add("unlimited", "不限量", "Unlimited", "Illimité");
        add("unavailable", "暂不可用", "Unavailable", "Indisponible");
        add("expires", "有效期至", "Valid until", "Valable jusqu’au");
        add("manage", "管理套餐", "Manage plan", "Gérer le forfait");
        add("refresh", "刷新账户", "Refresh account", "Actualiser le compte");
        add("sign_out", "退出账户", "Sign out", "Se déconnecter");
        add("sign_out_detail", "退出账户会断开当前 VPN 连接。", "Signing out disconnects the VPN.", "La déconnexion du compte arrête le VPN.");
        add("language", "界面语言", "Language", "Langue");
        add("system", "跟随系统", "System default", "Langue du système");
        add("privacy", "隐私政策", "Privacy policy", "Confidentialité");
        add("terms", "服务条款", "Terms of service", "Conditions d’utilisation");
        add("support", "帮助与支持", "Help & support", "Aide et assistance");
        add("about", "关于 DalraDex", "About DalraDex", "À propos de DalraDex");
        // The embedded newline characters split this text into separate lines wherever it is
        // shown, and the same line structure is kept in all three languages.
        add("about_detail", "0.1.0 预览版\nAndroid 8.0 及以上\nMihomo 1.19.33 · GPL-3.0", "0.1.0 preview\nAndroid 8.0 or later\nMihomo 1.19.33 · GPL-3.0", "Aperçu 0.1.0\nAndroid 8.0 ou ultérieur\nMihomo 1.19.33 · GPL-3.0");
        add("licenses", "开源许可", "Open source licenses", "Licences libres");
        add("privacy_note", "密码不会保存在手机上。登录会话经系统密钥加密，访问记录不会写入应用日志。", "Your password is never saved. Sessions are encrypted with an Android system key. Browsing history is not written to app logs.", "Votre mot de passe n’est jamais enregistré. Les sessions sont chiffrées avec une clé Android. L’historique de navigation n’est pas consigné.");
        add("permission_title", "允许 DalraDex 建立 VPN", "Allow DalraDex to create a VPN", "Autoriser le VPN DalraDex");
        add("permission_detail", "安卓将询问是否允许 VPN 连接。连接后，设备网络流量会通过所选 DalraDex 航线传输。", "Android will ask you to allow a VPN connection. Device traffic will then travel through your selected DalraDex route.", "Android vous demandera d’autoriser une connexion VPN. Le trafic passera ensuite par l’itinéraire DalraDex choisi.");
        add("continue", "继续", "Continue", "Continuer");
        add("close", "关闭", "Close", "Fermer");
        add("input_required", "请输入邮箱和密码。", "Enter your email and password.", "Saisissez votre adresse e-mail et votre mot de passe.");
        add("invalid_credentials", "邮箱或密码不正确。", "Email or password is incorrect.", "Adresse e-mail ou mot de passe incorrect.");
        add("unauthenticated", "登录已过期，请重新登录。", "Your session expired. Sign in again.", "Votre session a expiré. Reconnectez-vous.");
        add("account_suspended", "账户暂不可用，请联系支持。", "This account is unavailable. Contact support.", "Ce compte est indisponible. Contactez l’assistance.");
        add("rate_limited", "请求较多，请稍后再试。", "Too many requests. Please try again later.", "Trop de demandes. Réessayez plus tard.");
        add("platform_not_enabled", "服务器尚未启用安卓客户端，请稍后重试。", "Android access is not enabled on the server yet.", "L’accès Android n’est pas encore activé sur le serveur.");
        add("vpn_not_ready", "套餐或连接服务暂不可用，请检查账户。", "Your plan or connection service is unavailable. Check your account.", "Votre forfait ou le service est indisponible. Vérifiez votre compte.");
        add("region_unavailable", "此地区暂无可用航线，请更换地区或稍后重试。", "No working route in this region. Choose another destination or try later.", "Aucun itinéraire disponible dans cette région. Choisissez une autre destination.");
        add("network_unavailable", "网络暂不可用，请检查网络后重试。", "Check your internet connection and try again.", "Vérifiez votre connexion Internet et réessayez.");
        add("authorization_unavailable", "无法确认账户授权，连接已停止。请重新连接。", "Could not confirm account access. The connection stopped; please reconnect.", "Accès au compte non confirmé. La connexion a été arrêtée. Reconnectez-vous.");
        add("vpn_permission_required", "请允许安卓 VPN 授权后再连接。", "Allow the Android VPN permission to connect.", "Autorisez la connexion VPN dans Android.");
        add("vpn_permission_revoked", "VPN 授权已撤销，连接已停止。", "VPN permission was revoked. The connection stopped.", "L’autorisation VPN a été révoquée. La connexion a été arrêtée.");
        add("connection_failed", "连接未成功，请更换航线或稍后重试。", "Connection failed. Try another route or try again later.", "Échec de la connexion. Essayez un autre itinéraire.");
        add("storage_unavailable", "无法读取安全登录信息，请重新登录。", "Secure sign-in data could not be read. Sign in again.", "Les données de connexion sécurisées sont illisibles. Reconnectez-vous.");
    }

    /**
     * Wraps the three translations in a new array in column order. The caller must pass exactly
     * one string per language, because get() indexes the array by the value of language() without
     * checking its length.
     */
    private static void add(String key, String zh, String en, String fr) {
        words.put(key, new String[] {zh, en, fr});
    }

    /**
     * Reads the app's private "preferences" file on every call rather than caching the result. Any
     * language change therefore takes effect on the very next lookup, at the cost of a
     * SharedPreferences read each time.
     */
    static int language(Context context) {
        String choice = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("language", "system");
        // The value "system" is replaced by the JVM default locale's language code. For example, a
        // device set to German yields "de", which matches neither branch below and so falls
        // through to English.
        if (choice.equals("system")) choice = Locale.getDefault().getLanguage();
        // Only the exact codes "zh" and "fr" select Chinese or French. Every other stored or
        // system language, including an unexpected string, maps to index 1, English.
        if (choice.equals("zh")) return 0;
        if (choice.equals("fr")) return 2;
        return 1;
    }

    /**
     * Looks up the key, then picks the column for the current language. For an English device,
     * get(context, "JP") returns "Japan".
     */
    static String get(Context context, String key) {
        String[] value = words.get(key);
        // An unknown key is returned unchanged instead of throwing an exception. A missing
        // translation therefore shows up as the raw key in the UI rather than crashing.
        return value == null ? key : value[language(context)];
    }

    /**
     * Passes a connection-state code such as "idle", "connecting" or "connected" straight to
     * get(). A state with no table entry is displayed as its raw code.
     */
    static String state(Context context, String state) {
        return get(context, state);
    }

    /**
     * The code must be non-null, because isEmpty() is called on it directly. An empty code means
     * there is no error, and it returns an empty string without reading preferences.
     */
    static String error(Context context, String code) {
        if (code.isEmpty()) return "";
        // Maps session-mismatch reports onto the expired-session message so that the user is told
        // to sign in again.
        if (code.equals("device_session_mismatch")) code = "unauthenticated";
        // Maps this code onto the message saying Android access is not yet enabled on the server,
        // since no table entry exists under its own name.
        if (code.equals("native_session_required")) code = "platform_not_enabled";
        // Unrecognized codes fall back to the generic connection-failed text instead of showing a
        // raw code, unlike get(). For example, "timeout" has no entry and so becomes "Connection
        // failed. Try another route or try again later." in English. Any key in the table is
        // accepted here, including non-error keys such as "connect".
        return get(context, words.containsKey(code) ? code : "connection_failed");
    }

    /**
     * Protocol names are technical labels and are returned the same in every language. Only the
     * fallback goes through the translation table.
     */
    static String protocol(Context context, String protocol) {
        // A switch on a String matches cases with equals(), so matching is case-sensitive, and a
        // null protocol throws a NullPointerException. An empty or unlisted value, for example
        // "auto" or "HYSTERIA2", reaches the default branch and shows the localized "Recommended"
        // label.
        return switch (protocol) {
            case "hysteria2" -> "Hysteria 2";
            case "reality" -> "VLESS · REALITY";
            case "trojan" -> "Trojan";
            case "amneziawg" -> "AmneziaWG";
            default -> get(context, "auto");
        };
    }
}
