-- Stand-in for the host platform: tables of the host and of other apps that the project reads (only the fields read).

CREATE TABLE IF NOT EXISTS t_bos_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fpicturefield VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS t_bos_org (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_bos_devportal_bizapp (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_lic_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255)
);

-- AICC algorithm services; llm is what getService(serviceNumber) answers.
CREATE TABLE IF NOT EXISTS t_aicc_service (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fllm VARCHAR(255),
    fsupportstream BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS t_aicc_agent_service (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fserverurl VARCHAR(1000),
    fllm VARCHAR(255),
    fllmstyle VARCHAR(255),
    fagentversion VARCHAR(255)
);
