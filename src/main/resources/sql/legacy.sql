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
create table if not exists PDM_PRICES (CODE VARCHAR(10), NAME VARCHAR(30), PRICE DOUBLE, P1 VARCHAR(10), P2 VARCHAR(10), P3 VARCHAR(10), OBSOLETE CHAR(1), STATUS CHAR(1) default 'N');
-- Interfaz FII0030: pagos y certificados de retencion de PDM, y sus tablas de parametros.
create table if not exists pagos (id INT primary key, menu VARCHAR(1), nro_orden_pago VARCHAR(10), nro_factura VARCHAR(12), tipo_documento VARCHAR(4),
	tipo_documento2 VARCHAR(4), codigo_proveedor VARCHAR(13), razon_social VARCHAR(60), codigo_cobrador VARCHAR(10), razon_social_cobrador VARCHAR(60),
	estado VARCHAR(4), banco VARCHAR(4), sucursal VARCHAR(4), fecha DATE, lugar_pago VARCHAR(4), moneda VARCHAR(4), banco_cbu VARCHAR(4),
	monto_pago DECIMAL(12,2), monto_ret1 DECIMAL(12,2), monto_ret2 DECIMAL(12,2), monto_ret3 DECIMAL(12,2), status CHAR(1) default 'N');
create table if not exists retenciones (id INT primary key, menu VARCHAR(1), ROW_TYPE VARCHAR(4), nro_orden_pago VARCHAR(10), nro_comprobante VARCHAR(16),
	fecha_certificado DATE, det_0 VARCHAR(10), fdoc_0 DATE, ndoc_0 VARCHAR(14), ndocs_0 VARCHAR(12), mdoc_0 DOUBLE, monto_base DECIMAL(12,2),
	monto_total DECIMAL(12,2), monto_texto_2 VARCHAR(89), pag_razonsocial VARCHAR(60), pag_direccion VARCHAR(60), pag_localidad VARCHAR(60),
	pag_codpostal VARCHAR(8), pag_cuit VARCHAR(13), pag_iibb VARCHAR(12), resp_aclaracion VARCHAR(60), resp_cargo VARCHAR(60), status CHAR(1) default 'N');
create table if not exists p_banco (codigoPDM VARCHAR(4), codigoSucPDM VARCHAR(4), codigoEIS VARCHAR(4), clearing BIGINT);
create table if not exists p_feriado (anio INT, mes INT, dia INT);
create table if not exists proveedores (codigo_proveedor VARCHAR(10), CUIT VARCHAR(13), baja CHAR(1));
create table if not exists p_tipo_documento (codigoPDM VARCHAR(4), codigoEIS VARCHAR(4));
create table if not exists p_estado (codigoPDM VARCHAR(4), codigoEIS VARCHAR(4));
create table if not exists p_lugar_pago (codigoPDM VARCHAR(4), codigoEIS VARCHAR(4));
create table if not exists p_moneda (codigoPDM VARCHAR(4), codigoEIS VARCHAR(4));
create table if not exists p_varios (parametro VARCHAR(30), valor VARCHAR(60));
-- Viajes: cargas recibidas por sucursal y viajes a exportar en XML.
create table if not exists CARGAS_VIAJE (SUCURSAL VARCHAR(20), NUMERO_VIAJE VARCHAR(10), ID_REMITO VARCHAR(12), FECHA_SALIDA VARCHAR(16), CUIT VARCHAR(13),
	ORIGEN VARCHAR(50), NUMERO_PEDIDO VARCHAR(10), UNIDAD VARCHAR(6), VOLUMEN VARCHAR(15), CODIGO_PRODUCTO VARCHAR(25), DESCRIPCION VARCHAR(40));
create table if not exists VIAJES_PDM (id INT primary key, numeroViaje VARCHAR(10), patente1 VARCHAR(10), patente2 VARCHAR(10), fechaSalida VARCHAR(16),
	origenLocalidad VARCHAR(10), cuitTransportista VARCHAR(13), idRemito VARCHAR(12), codigoCliente VARCHAR(10), unidadDeMedida VARCHAR(6),
	volumen VARCHAR(15), codigoDeProducto VARCHAR(25), descripcionDeProducto VARCHAR(40), status CHAR(1) default 'N');
-- Materiales que SAP exporta en archivos de ancho fijo.
create table if not exists SAP_MATERIALS (ID_INTERFACE BIGINT, MATERIAL VARCHAR(18), QUANTITY DECIMAL(12,3));
