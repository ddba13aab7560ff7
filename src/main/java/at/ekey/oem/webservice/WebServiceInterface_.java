/*
 * Implements the firmware lookups as HTTP GET requests with Spring's RestTemplate. Each request
 * asks for JSON, and the added Jackson converter maps the response body onto FirmwareUpdate or
 * FirmwareInfo. The root URL is read once in the constructor from a system property, falling back
 * to a built-in default. Each method appends its own path, with serial and version filled into the
 * template variables.
 */
package at.ekey.oem.webservice;

import at.ekey.oem.data.FirmwareInfo;
import at.ekey.oem.data.FirmwareUpdate;

import java.util.Collections;
import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class WebServiceInterface_ implements WebServiceInterface {

	private RestTemplate restTemplate;
	private String rootUrl;

	public WebServiceInterface_() {
		restTemplate = new RestTemplate();
		restTemplate.getMessageConverters().add(new MappingJacksonHttpMessageConverter());

		// The setting at.ekey.oem.firmwareUrl points the app at another firmware server.
		rootUrl = System.getProperty("at.ekey.oem.firmwareUrl", "https://firmware.vendor.example/BluetoothAppFirmwareUpdate/BluetoothAppFirmwareUpdate.svc");
	}

	@Override
	public FirmwareUpdate getFirmwareUpdate(String serial, String version) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("serial", serial);
		params.put("version", version);

		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		HttpEntity<FirmwareUpdate> requestEntity = new HttpEntity<FirmwareUpdate>(headers);

		// The map keys must match the {serial} and {version} placeholders, which RestTemplate
		// expands and URL-encodes. With the default error handler, a 4xx or 5xx status makes
		// exchange throw, and WebService reports that as an error.
		ResponseEntity<FirmwareUpdate> response = restTemplate.exchange(rootUrl.concat("/FirmwareRetrieve/{serial}/{version}"), HttpMethod.GET, requestEntity, FirmwareUpdate.class, params);

		// The body is null for an empty response, which WebService treats as an error.
		return response.getBody();
	}

	@Override
	public FirmwareInfo getFirmwareInfo(String serial, String version) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("serial", serial);
		params.put("version", version);

		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
		HttpEntity<FirmwareInfo> requestEntity = new HttpEntity<FirmwareInfo>(headers);

		ResponseEntity<FirmwareInfo> response = restTemplate.exchange(rootUrl.concat("/FirmwareCheck/{serial}/{version}"), HttpMethod.GET, requestEntity, FirmwareInfo.class, params);

		return response.getBody();
	}
}
