-- Base legacy (PDM), H2 en modo por defecto con DATABASE_TO_UPPER=FALSE.
create table if not exists PDM_ITEMS (ID INT primary key, NAME VARCHAR(40), AMOUNT DECIMAL(12,2), COMPANY VARCHAR(10), STATUS CHAR(1) default 'N', BATCH INT);
create table if not exists SAP_ITEMS (ID INT, NAME VARCHAR(10), AMOUNT DECIMAL(12,2), ID_INTERFACE BIGINT);
create table if not exists PDM_TRIGGER (ID INT primary key, BATCH INT, PROCESSED CHAR(1) default 'N');
create table if not exists PDM_IMPORT (ID_INTERFACE BIGINT, MATERIAL VARCHAR(18), QUANTITY DECIMAL(12,3));
create table if not exists FAILED_RUNS (ID_INTERFACE BIGINT, INTERFACE_CODE VARCHAR(20), EXEC_STATUS CHAR(1));
create table if not exists SIMPLE_TRIGGER (ID INT primary key, BATCH INT, PROCESSED CHAR(1) default 'N');
create table if not exists PDM_BATCH_LOG (FIRST_ID INT, NAME VARCHAR(40));
create table if not exists PDM_BOM (MATNR VARCHAR(18), WERKS VARCHAR(4), STLAL VARCHAR(2), IDNRK VARCHAR(18), MENGE DECIMAL(12,3));
create table if not exists SAP_BOM (MATNR VARCHAR(18), WERKS VARCHAR(4), STLAL VARCHAR(2), IDNRK VARCHAR(18), MENGE DECIMAL(12,3));
create table if not exists BOM_HEADER_LOG (MATNR VARCHAR(18), WERKS VARCHAR(4), STLAL VARCHAR(2));
