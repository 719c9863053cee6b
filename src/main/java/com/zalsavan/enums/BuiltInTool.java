/*
 * Gives each built-in tool a snake_case tool name and the fully qualified name of its class, and
 * builds an instance of that class on demand through reflection. A caller picks a constant, reads
 * getToolName for the key, and calls instantiate, which loads the class by name and then runs its
 * no-arg constructor. The enum holds only its two final strings and caches no instances, so each
 * instantiate call returns a new object. Every reflective failure reaches the caller as the
 * unchecked BuiltInToolInstantiationException.
 */
package com.zalsavan.enums;

/**
 * Built-in tool POJOs, each identified by a tool name and the fully-qualified name of
 * its backing class.
 *
 * <p>{@link #getClassName() className} is a String instead of a Class<?>, so the backing
 * classes need not be on the classpath until {@link #instantiate()} resolves the class
 * via {@code Class.forName} and instantiates it via the no-arg constructor.
 */
public enum BuiltInTool {
    /**
     * In every entry here the tool name is the constant name in lower case, so ACADEMIC_TOOLS maps
     * to academic_tools; nothing in this enum enforces that pattern or rejects duplicate names.
     */
    ACADEMIC_TOOLS("academic_tools", "com.zalsavan.tools.academic.AcademicTools"),
    ACADEMIC_EXTRA_TOOLS("academic_extra_tools", "com.zalsavan.tools.academic.AcademicExtraTools"),
    /**
     * The class name cannot be derived from the tool name: vision_tools is backed by a class named
     * AiTools.
     */
    VISION_TOOLS("vision_tools", "com.zalsavan.tools.ai.AiTools"),
    IMAGE_GEN_TOOLS("image_gen_tools", "com.zalsavan.tools.image.ImageGenTools"),
    TEXT_TO_SPEECH_TOOLS("text_to_speech_tools", "com.zalsavan.tools.audio.TextToSpeechTools"),
    SPEECH_TO_TEXT_TOOLS("speech_to_text_tools", "com.zalsavan.tools.audio.SpeechToTextTools"),
    E2B_SANDBOX_TOOLS("e2b_sandbox_tools", "com.zalsavan.tools.code.E2BSandboxTools"),
    JS_EXECUTION_TOOLS("js_execution_tools", "com.zalsavan.tools.code.JsExecutionTools"),
    PYTHON_EXECUTION_TOOLS("python_execution_tools", "com.zalsavan.tools.code.PythonExecutionTools"),
    ETSY_TOOLS("etsy_tools", "com.zalsavan.tools.commerce.EtsyTools"),
    SHOPIFY_TOOLS("shopify_tools", "com.zalsavan.tools.commerce.ShopifyTools"),
    EMAIL_TOOLS("email_tools", "com.zalsavan.tools.communication.EmailTools"),
    MESSAGING_TOOLS("messaging_tools", "com.zalsavan.tools.communication.MessagingTools"),
    HUBSPOT_TOOLS("hubspot_tools", "com.zalsavan.tools.crm.HubSpotTools"),
    SALESFORCE_TOOLS("salesforce_tools", "com.zalsavan.tools.crm.SalesforceTools"),
    MONGO_TOOLS("mongo_tools", "com.zalsavan.tools.database.MongoTools"),
    QDRANT_TOOLS("qdrant_tools", "com.zalsavan.tools.database.QdrantTools"),
    REDIS_TOOLS("redis_tools", "com.zalsavan.tools.database.RedisTools"),
    SQL_TOOLS("sql_tools", "com.zalsavan.tools.database.SqlTools"),
    WEAVIATE_TOOLS("weaviate_tools", "com.zalsavan.tools.database.WeaviateTools"),
    DEPENDENCY_TOOLS("dependency_tools", "com.zalsavan.tools.developer.DependencyTools"),
    DEVELOPER_TOOLS("developer_tools", "com.zalsavan.tools.developer.DeveloperTools"),
    PROJECT_ANALYZER_TOOLS("project_analyzer_tools", "com.zalsavan.tools.developer.ProjectAnalyzerTools"),
    DIAGRAM_TOOLS("diagram_tools", "com.zalsavan.tools.diagram.DiagramTools"),
    DOCUMENT_TOOLS("document_tools", "com.zalsavan.tools.document.DocumentTools"),
    /**
     * This class sits in a subpackage below the document package, so package depth differs between
     * entries and each class name is spelled out in full.
     */
    DOCLING_TOOLS("docling_tools", "com.zalsavan.tools.document.docling.DoclingTools"),
    CSV_TOOLS("csv_tools", "com.zalsavan.tools.file.CsvTools"),
    FILE_IO_TOOLS("file_io_tools", "com.zalsavan.tools.file.FileIoTools"),
    JSON_TOOLS("json_tools", "com.zalsavan.tools.file.JsonTools"),
    MARKDOWN_TOOLS("markdown_tools", "com.zalsavan.tools.file.MarkdownTools"),
    PDF_TOOLS("pdf_tools", "com.zalsavan.tools.file.PdfTools"),
    XML_TOOLS("xml_tools", "com.zalsavan.tools.file.XmlTools"),
    FINANCE_TOOLS("finance_tools", "com.zalsavan.tools.finance.FinanceTools"),
    AFTERPAY_TOOLS("afterpay_tools", "com.zalsavan.tools.fintech.AfterpayTools"),
    CASH_APP_PAY_TOOLS("cash_app_pay_tools", "com.zalsavan.tools.fintech.CashAppPayTools"),
    LIGHTNING_TOOLS("lightning_tools", "com.zalsavan.tools.fintech.LightningTools"),
    PAYMENT_ANALYTICS_TOOLS("payment_analytics_tools", "com.zalsavan.tools.fintech.PaymentAnalyticsTools"),
    SQUARE_TOOLS("square_tools", "com.zalsavan.tools.fintech.SquareTools"),
    CLIPBOARD_TOOLS("clipboard_tools", "com.zalsavan.tools.goose.ClipboardTools"),
    GOOSE_TOOLS("goose_tools", "com.zalsavan.tools.goose.GooseTools"),
    KNOWLEDGE_TOOLS("knowledge_tools", "com.zalsavan.tools.knowledge.KnowledgeTools"),
    CHATTERBOX_TOOLS("chatterbox_tools", "com.zalsavan.tools.media.ChatterboxTools"),
    MEDIA_TOOLS("media_tools", "com.zalsavan.tools.media.MediaTools"),
    MEMORY_TOOLS("memory_tools", "com.zalsavan.tools.memory.MemoryTools"),
    GOOGLE_TOOLS("google_tools", "com.zalsavan.tools.productivity.GoogleTools"),
    JIRA_TOOLS("jira_tools", "com.zalsavan.tools.productivity.JiraTools"),
    NOTION_TOOLS("notion_tools", "com.zalsavan.tools.productivity.NotionTools"),
    TRELLO_TOOLS("trello_tools", "com.zalsavan.tools.productivity.TrelloTools"),
    PROJECT_TOOLS("project_tools", "com.zalsavan.tools.project.ProjectTools"),
    REALTIME_TOOLS("realtime_tools", "com.zalsavan.tools.realtime.RealtimeTools"),
    SCRAPING_TOOLS("scraping_tools", "com.zalsavan.tools.scraping.ScrapingTools"),
    QNA_TOOLS("qna_tools", "com.zalsavan.tools.search.QnATools"),
    SPECIALIZED_SEARCH_TOOLS("specialized_search_tools", "com.zalsavan.tools.search.SpecializedSearchTools"),
    WEB_SCRAPING_TOOLS("web_scraping_tools", "com.zalsavan.tools.search.WebScrapingTools"),
    WEB_SEARCH_TOOLS("web_search_tools", "com.zalsavan.tools.search.WebSearchTools"),
    LINKEDIN_TOOLS("linkedin_tools", "com.zalsavan.tools.social.LinkedInTools"),
    REDDIT_TOOLS("reddit_tools", "com.zalsavan.tools.social.RedditTools"),
    TWITTER_TOOLS("twitter_tools", "com.zalsavan.tools.social.TwitterTools"),
    SYSTEM_TOOLS("system_tools", "com.zalsavan.tools.system.SystemTools"),
    TRADING_TOOLS("trading_tools", "com.zalsavan.tools.trading.TradingTools"),
    ENCODING_TOOLS("encoding_tools", "com.zalsavan.tools.utility.EncodingTools"),
    UTILITY_TOOLS("utility_tools", "com.zalsavan.tools.utility.UtilityTools"),
    VISUALIZATION_TOOLS("visualization_tools", "com.zalsavan.tools.visualization.VisualizationTools");

    /**
     * Differs from the enum's own name(), which returns the upper-case constant, such as
     * ACADEMIC_TOOLS, rather than academic_tools.
     */
    private final String toolName;
    /**
     * Must be a binary name as Class.forName expects, so a nested class would need a dollar sign,
     * not a dot, before its simple name.
     */
    private final String className;

    BuiltInTool(String toolName, String className) {
        this.toolName = toolName;
        this.className = className;
    }

    public String getToolName() { return toolName; }

    /**
     * Fully-qualified class name of the built-in tool POJO.
     */
    public String getClassName() { return className; }

    /**
     * Resolves and instantiates the tool's POJO by class name.
     *
     * @throws BuiltInToolInstantiationException when the class is missing or not
     *         instantiable through a public no-arg constructor
     */
    public Object instantiate() {
        try {
            // One-argument forName uses this enum's class loader and runs the class's static
            // initialisers on first load; an error thrown there is not a
            // ReflectiveOperationException and passes through both catch blocks.
            Class<?> cls = Class.forName(className);
            // getDeclaredConstructor finds a no-arg constructor of any visibility, but newInstance
            // throws IllegalAccessException if it is not accessible from here,
            // InvocationTargetException if it throws, and InstantiationException for an abstract
            // class; all are handled below.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is itself a ReflectiveOperationException, so this catch must
            // stay above the broader one; Java rejects the reverse order as unreachable.
            throw new BuiltInToolInstantiationException(
                "Backing class not found on classpath: " + className + ". "
                    + "Add the 'zalsavan-tools' artifact to your dependencies (it ships every BuiltInTool POJO).",
                e);
        } catch (ReflectiveOperationException e) {
            // Reached when the class loads but cannot be constructed, for example with
            // NoSuchMethodException when no no-arg constructor exists.
            throw new BuiltInToolInstantiationException(
                "Failed to instantiate " + className + ". The POJO must declare a public no-arg constructor.",
                e);
        }
    }
}
