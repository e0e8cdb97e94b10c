-- The project's tables (entities gai_*): table t_<entity>, column f<field key without '_'>, entries in their own tables.

-- ===== Agents, tools, chat =====

CREATE TABLE IF NOT EXISTS t_gai_agent (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmasterid BIGINT,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fagentname VARCHAR(255),
    fversion VARCHAR(255),
    fenable VARCHAR(1),
    fprologue VARCHAR(4000),
    fdescription VARCHAR(4000),
    froledesctag VARCHAR(1000000),
    ftype VARCHAR(50),
    fctrlstrategy VARCHAR(10),
    forg BIGINT,
    fcreateorg BIGINT,
    fuseorg BIGINT,
    fpicture VARCHAR(1000),
    fbgcolor VARCHAR(50),
    fllm VARCHAR(255),
    fllmname VARCHAR(255),
    fllmstyle VARCHAR(255),
    frolemode VARCHAR(50),
    fremembercount INT,
    fmodifier BIGINT,
    fmodifytime TIMESTAMP
);

-- gai_agent.app (multi-basedata of bos_devportal_bizapp)
CREATE TABLE IF NOT EXISTS t_gai_agent_app (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fbasedataid BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_agent_start (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fquestion VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS t_gai_agent_repo (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    frepo BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_agent_tool (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    ftool BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_agent_prompt (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fprompt BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_agent_process (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fprocess BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_tool (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fdescription VARCHAR(4000),
    ftooltype VARCHAR(50),
    fconfigtag VARCHAR(1000000),
    fispreset BOOLEAN DEFAULT FALSE,
    fstatus VARCHAR(1),
    fenable VARCHAR(1)
);

CREATE TABLE IF NOT EXISTS t_gai_chat_session (
    fid BIGINT NOT NULL PRIMARY KEY,
    fchatsessionid VARCHAR(255),
    fname VARCHAR(255),
    fcreator BIGINT,
    fassistantid BIGINT,
    flastmessagetime TIMESTAMP,
    fenable VARCHAR(1),
    fctrlstrategy VARCHAR(10),
    forg BIGINT,
    fcreateorg BIGINT,
    fuseorg BIGINT,
    fmasterid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_gai_chat_message (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsessionid BIGINT,
    fname VARCHAR(255),
    ftype INT,
    fcontenttag VARCHAR(1000000),
    fconfigtag VARCHAR(1000000),
    frunid BIGINT,
    frunstepid BIGINT,
    fassistantid BIGINT,
    fskillid BIGINT,
    fskilltype VARCHAR(50),
    fskillsrc VARCHAR(50),
    fmsgstatus VARCHAR(50),
    fenable VARCHAR(1),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_gai_chat_msg_feedback (
    fid BIGINT NOT NULL PRIMARY KEY,
    fchatmessageid BIGINT,
    ftype INT,
    fcontent VARCHAR(4000),
    fcreatorid BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_run (
    fid BIGINT NOT NULL PRIMARY KEY,
    frunstatus VARCHAR(50),
    fsessionid BIGINT,
    fmessageid BIGINT,
    fassistantmessageid BIGINT,
    ferrormsgtag VARCHAR(1000000),
    ferrorcode VARCHAR(255),
    fexpiredat TIMESTAMP,
    fstartedat TIMESTAMP,
    fcancelledat TIMESTAMP,
    ffailedat TIMESTAMP,
    fcompletedat TIMESTAMP,
    ftoolids VARCHAR(4000),
    fpromptids VARCHAR(4000),
    fprocessids VARCHAR(4000),
    ffileids VARCHAR(4000),
    fmetadata_tag VARCHAR(1000000),
    fllm VARCHAR(255),
    fprompttokens INT,
    fcompletiontokens INT,
    fcreatorid BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_run_step_entry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fstepchatitemid BIGINT,
    ftype VARCHAR(50),
    fsteptoolstype VARCHAR(50),
    fsteptoolsid BIGINT,
    fstepstatus VARCHAR(50),
    fstepdetailstag VARCHAR(1000000),
    fsteperrormsgtag VARCHAR(1000000),
    fsteperrorcode VARCHAR(255),
    fstepexpiredat TIMESTAMP,
    fstepstartedat TIMESTAMP,
    fstepcancelledat TIMESTAMP,
    fstepfailedat TIMESTAMP,
    fstepcompletedat TIMESTAMP,
    fstepprompttokens INT,
    fstepcompletiontokens INT
);

CREATE TABLE IF NOT EXISTS t_gai_chat_info (
    fid BIGINT NOT NULL PRIMARY KEY,
    fchatsessionid VARCHAR(255),
    fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_gai_chat_item (
    fid BIGINT NOT NULL PRIMARY KEY,
    fchatinfoid BIGINT,
    fpromptid BIGINT,
    ftype INT,
    fcontenttag VARCHAR(1000000),
    ftime BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_file (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fenable VARCHAR(1),
    fstatus VARCHAR(1),
    ffiletype VARCHAR(255),
    ffilesize BIGINT,
    fpurpose VARCHAR(255),
    fsource VARCHAR(255),
    fsourceid BIGINT,
    fdescription VARCHAR(4000),
    forg BIGINT,
    fcreateorg BIGINT,
    fuseorg BIGINT,
    fctrlstrategy VARCHAR(10),
    fcreator BIGINT,
    fmasterid BIGINT
);

-- ===== Skills, prompts, processes =====

CREATE TABLE IF NOT EXISTS t_gai_skill (
    fid BIGINT NOT NULL PRIMARY KEY,
    fskillid BIGINT,
    fskilltype VARCHAR(50),
    fskillservicedesc VARCHAR(4000),
    forder INT
);

CREATE TABLE IF NOT EXISTS t_gai_prompt (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fdesc VARCHAR(4000),
    fblgids VARCHAR(1000),
    fispreset BOOLEAN DEFAULT FALSE,
    fisencrypted BOOLEAN DEFAULT FALSE,
    fprompt VARCHAR(4000),
    fprompttag VARCHAR(1000000),
    fmodelstyle VARCHAR(255),
    flanguagemodel VARCHAR(255),
    fremembercount DECIMAL(10, 0),
    fuseorg BIGINT,
    fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_gai_prompt_var_configs (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fvar VARCHAR(255),
    fvarname VARCHAR(255),
    fvartype VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_gai_prompt_out_var_configs (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    foutvar VARCHAR(255),
    foutvarname VARCHAR(255),
    foutvartype VARCHAR(50),
    foutjsonanalysis BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS t_gai_prompt_repo_config (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    frepoid BIGINT,
    freponame VARCHAR(255),
    fdoctotal INT,
    frepotype VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_gai_process (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fdesc VARCHAR(4000),
    fservicedesc VARCHAR(4000),
    fflow VARCHAR(1000000),
    fuseorg BIGINT,
    fblgids VARCHAR(1000),
    fgroup BIGINT,
    flongnumber VARCHAR(1000),
    fenable VARCHAR(1),
    fpublish VARCHAR(1),
    fmodifytime TIMESTAMP
);

-- gai_process.app (multi-basedata of bos_devportal_bizapp)
CREATE TABLE IF NOT EXISTS t_gai_process_app (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fbasedataid BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_process_suggestedask (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fquestion VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS t_gai_process_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    flongnumber VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS t_gai_operation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    foperationtype VARCHAR(1),
    fapp BIGINT,
    fservicename VARCHAR(255),
    faction VARCHAR(255)
);

-- ===== Knowledge repos =====

CREATE TABLE IF NOT EXISTS t_gai_repo_info (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fdesc VARCHAR(4000),
    fstatus VARCHAR(1),
    findexmethod VARCHAR(255),
    ftype VARCHAR(50),
    fchunkstrategy VARCHAR(255),
    freposource VARCHAR(50),
    ffiletotal INT,
    fenable VARCHAR(1),
    fuseorg BIGINT,
    fcreator BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_gai_repo_doc_manage (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    ffilename VARCHAR(255),
    ffilestatus VARCHAR(1),
    ffilepath VARCHAR(1000),
    ffilesource VARCHAR(50),
    ffiletype VARCHAR(50),
    ffilesize BIGINT,
    ffiletmppath VARCHAR(1000),
    furl VARCHAR(1000),
    ftitle VARCHAR(1000),
    fprogress DECIMAL(10, 4),
    flog VARCHAR(4000),
    fstringnum INT,
    fhitnum INT,
    fcreatedate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_gai_text_chunk (
    fid BIGINT NOT NULL PRIMARY KEY,
    fstatus VARCHAR(1),
    frepoid BIGINT,
    ffileid BIGINT,
    fpageid INT,
    ftaskid VARCHAR(255),
    fbusinessid VARCHAR(255),
    fsource VARCHAR(50),
    forder INT,
    ftitle VARCHAR(1000),
    furl VARCHAR(1000),
    fcontent VARCHAR(1000000),
    fcontenttag VARCHAR(1000000),
    fcodecontent VARCHAR(1000000),
    fcodecontenttag VARCHAR(1000000),
    fstrigtotal INT
);

-- ===== Trust layer, agreements =====

CREATE TABLE IF NOT EXISTS t_gai_sensitivewords (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fenable VARCHAR(1),
    fwords VARCHAR(4000),
    fwordstag VARCHAR(1000000),
    finputanswer VARCHAR(4000),
    foutputanswer VARCHAR(4000),
    fcreateorg BIGINT,
    fuseorg BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_piisetting (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fenable VARCHAR(1),
    fpiitypes VARCHAR(1000),
    fcreateorg BIGINT,
    fuseorg BIGINT
);

CREATE TABLE IF NOT EXISTS t_gai_tenant_agreement (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftenantid VARCHAR(255),
    fuser BIGINT,
    fisagree BOOLEAN DEFAULT FALSE,
    fagreetime TIMESTAMP,
    fagreetimestamp BIGINT,
    fversion VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_gai_user_agreement (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuser BIGINT,
    fisagree BOOLEAN DEFAULT FALSE,
    fagreetime TIMESTAMP,
    fagreetimestamp BIGINT,
    fversion VARCHAR(255)
);

-- ===== Trace log =====

CREATE TABLE IF NOT EXISTS t_gai_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fstatus VARCHAR(1),
    fenable VARCHAR(1),
    ftraceid BIGINT,
    fsessionid BIGINT,
    fchatsessionid VARCHAR(255),
    fappid VARCHAR(255),
    fcloudid VARCHAR(255),
    forg BIGINT,
    fcreateorg BIGINT,
    fuseorg BIGINT,
    fuserid BIGINT,
    fusername VARCHAR(255),
    fcreator BIGINT,
    fmodifier BIGINT,
    fauditor BIGINT,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fauditdate TIMESTAMP,
    ftracenum INT,
    ftraceinput VARCHAR(1000000),
    ftraceoutput VARCHAR(1000000)
);

CREATE TABLE IF NOT EXISTS t_gai_log_entryentity (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT,
    fstepid BIGINT,
    fsteptraceid BIGINT,
    fparentstepid BIGINT,
    fsteptype VARCHAR(255),
    fsteptypename VARCHAR(255),
    fstepinput VARCHAR(4000),
    fstepinputtag VARCHAR(1000000),
    fstepoutput VARCHAR(4000),
    fstepoutputtag VARCHAR(1000000),
    fgptprocessid BIGINT,
    fgptprocessname VARCHAR(255),
    fgptprocessnumber VARCHAR(255),
    fgptprocessnodeid BIGINT,
    fgptprocessnodename VARCHAR(255),
    fmodelname VARCHAR(255),
    ftags VARCHAR(1000000),
    fmetadata VARCHAR(4000),
    fmetadatatag VARCHAR(1000000),
    ftotaltoken INT,
    fstepbegintime TIMESTAMP,
    fstepfinishtime TIMESTAMP,
    flatency DECIMAL(19, 3),
    fstepcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_gai_log_subentryentity (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT NOT NULL,
    fseq INT,
    feventstepid BIGINT,
    feventeventid BIGINT,
    feventeventname VARCHAR(255),
    feventsteptype VARCHAR(255),
    feventeventinput VARCHAR(4000),
    feventeventinputtag VARCHAR(1000000),
    feventeventoutput VARCHAR(4000),
    feventeventoutputtag VARCHAR(1000000),
    feventgptprocessid BIGINT,
    feventgptprocessnodeid BIGINT,
    feventmodelname VARCHAR(255),
    feventtags VARCHAR(1000000),
    feventmetadata VARCHAR(4000),
    feventmetadatatag VARCHAR(1000000),
    feventtotaltoken INT,
    feventeventtime TIMESTAMP,
    feventcreatetime TIMESTAMP
);
