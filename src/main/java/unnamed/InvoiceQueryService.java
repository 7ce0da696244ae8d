/*
 * Sends invoice search queries to the KSeF API, polls their status, and downloads and decrypts the
 * resulting package parts. submitQuery hands each task to processTask, which picks the API address
 * from the task mode, opens a ConfigReader and routes by task status: pending tasks go to
 * sendQuery, ordered ones to checkQueryStatus. A finished query yields a list of PartInfo records,
 * which callers pass one at a time to downloadPart. sendQuery and decrypt both read a key and
 * initialization vector from SessionKeyStore under KeyPurpose.setQuery: the first encrypts it for
 * the server, the second uses it to open downloaded parts.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Level;

import pl.com.insoft.pcksef.server.ConfigReader;
import pl.com.insoft.pcksef.server.KeyPurpose;
import pl.com.insoft.pcksef.server.PublicKeyProvider;
import pl.com.insoft.pcksef.server.SessionKeyStore;
import pl.com.insoft.pcksef.server.TokenRefreshResult;
import pl.com.insoft.pcksef.server.TokenRefresher;
import pl.com.insoft.pcksef.shared.client.fa.schema.TKodWaluty;
import pl.com.insoft.pcksef.shared.client.request.RequestMessageAuthToken;
import pl.com.insoft.pcksef.shared.client.request.query.Amount;
import pl.com.insoft.pcksef.shared.client.request.query.BuyerIdentifier;
import pl.com.insoft.pcksef.shared.client.request.query.DateRange;
import pl.com.insoft.pcksef.shared.client.request.query.QueryCriteria;
import pl.com.insoft.pcksef.shared.ksef.model.context.session.EPublicKeyUsage;
import pl.com.insoft.pcksef.shared.ksef.model.context.session.PublicKeyCertificate;
import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionDetail;
import pl.com.insoft.pcksef.shared.ksef.model.invoice.send.InvoiceSessionOnlineEncryption;
import pl.com.insoft.pcksef.shared.ksef.model.invoice.status.EExportStatusCode;
import pl.com.insoft.pcksef.shared.ksef.model.invoice.status.InvoiceStatus;
import pl.com.insoft.pcksef.shared.ksef.model.query.PackageModel;
import pl.com.insoft.pcksef.shared.ksef.model.query.PackagePartModel;
import pl.com.insoft.pcksef.shared.ksef.model.query.QueryBatchStatusModel;

public class InvoiceQueryService implements QueryApi {
   /**
    * Serves as the log sink and is passed to every SessionClient and InvoiceReader; when it is
    * null, log writes nothing.
    */
   private CertificateStore certificateStore = null;
   private SessionContext sessionContext = null;
   private TokenRefresher tokenRefresher = null;
   private PublicKeyProvider publicKeyProvider = null;
   /**
    * Prefixed to every log line this class writes.
    */
   private String logSource = "InvoiceBatchProcExec";

   public InvoiceQueryService(SessionContext sessionContext, TokenRefresher tokenRefresher, CertificateStore certificateStore, PublicKeyProvider publicKeyProvider) {
      this.certificateStore = certificateStore;
      this.sessionContext = sessionContext;
      this.tokenRefresher = tokenRefresher;
      this.publicKeyProvider = publicKeyProvider;
   }

   /**
    * Writes "source|message" to the certificate store and passes the flag through unchanged; it
    * returns at once when no store was given.
    */
   private void log(Level level, String message, String source, boolean flag) {
      if (this.certificateStore == null) {
         return;
      }

      String line = source.concat("|").concat(message);
      this.certificateStore.log(level, line, flag);
   }

   @Override
   public ProcessingResult submitQuery(String connectionName, QueryTask task) {
      ProcessingResult result = new ProcessingResult();
      // Starts as a success carrying the task id; processTask and the methods it calls overwrite
      // success, status and message on any failure.
      result.success = true;
      result.taskId = task.uuid;
      return this.processTask(result, connectionName, task);
   }

   @Override
   public PartDownloadResult downloadPart(PartInfo part) {
      PartDownloadResult result = new PartDownloadResult();
      result.ordinal = part.ordinalNumber;

      try {
         result.content = this.downloadFile(part.method, part.url);
         // downloadFile returns null on a non-200 reply and decrypt may return null, so either
         // case counts as a failure, and so does an empty body.
         result.success = result.content != null && result.content.length > 0;
      } catch (IOException exception) {
         // Exceptions are logged and turned into a failed result; content stays null and the
         // ordinal is still set.
         result.success = false;
         this.log(Level.WARNING, "Blad pobrania pliku " + ExceptionUtil.describe(exception), this.logSource, true);
      } catch (InterruptedException exception) {
         this.log(Level.WARNING, "Blad pobrania pliku " + ExceptionUtil.describe(exception), this.logSource, true);
         result.success = false;
      }

      return result;
   }

   @Override
   public InvoiceStream createReader(boolean flag, KsefMode mode, String name) {
      InvoiceReader reader = new InvoiceReader(this.certificateStore, name, mode, flag);
      // The reader is opened before it is returned, so callers get it ready to use.
      reader.open();
      return reader;
   }

   /**
    * Reads the KSeF mode code from the Sprzedaz section of the configuration. Any exception, such
    * as a missing value or one that is not a number, logs a warning and yields ktoWylaczony, which
    * processTask treats as disabled.
    */
   private KsefMode readKsefMode(ConfigReader config) {
      KsefMode mode = KsefMode.ktoWylaczony;
      String value = config.readValue("Sprzedaz", "SprzedazObslugaKSeFWTrybie");

      try {
         mode = KsefMode.fromCode(Integer.parseInt(value.trim()));
      } catch (Exception exception) {
         mode = KsefMode.ktoWylaczony;
         this.log(Level.WARNING, "Blad odczytu obslugi trybu KSeF " + ExceptionUtil.describe(exception), this.logSource, true);
      }

      return mode;
   }

   private ProcessingResult processTask(ProcessingResult result, String connectionName, QueryTask task) {
      ConfigReader config = null;
      String apiUrl = "";
      this.log(Level.INFO, "Przygotowywanie danych do przeslania zlecenia wyszukania faktur", this.logSource, true);
      // A null mode is written back to the task as disabled, so the switch below never sees null.
      if (task.ksefMode == null) {
         task.ksefMode = KsefMode.ktoWylaczony;
      }

      // Only the demo and production modes map to an address; the disabled mode and any other
      // value leave apiUrl empty, and the check below stops there.
      switch (task.ksefMode) {
         case ktoWylaczony:
            apiUrl = "";
            break;
         case ktoPreProdukcyjnyDemo:
            apiUrl = KsefUrls.HTTP_API_KSeF_Demo.getUrl();
            break;
         case ktoProdukcyjny:
            apiUrl = KsefUrls.HTTP_API_KSeF_Production.getUrl();
            break;
         default:
            break;
      }

      if (apiUrl.trim().isEmpty()) {
         String message = "Nie okre\u015blony tryb pracy z KSeF dla zlecenia lub praca z KSeF wy\u0142\u0105czona.";
         this.log(Level.WARNING, message, this.logSource, true);
         result.detailMessage = message;
         result.success = false;
         result.status = ProcessingStatus.spzBladPrzetwarzania;
         return result;
      }

      try {
         config = new ConfigReader(this.sessionContext.getConnection(connectionName), this.certificateStore);
         // The configured mode must also be enabled, not just the task mode, before any call to
         // KSeF is made.
         if (this.readKsefMode(config) != KsefMode.ktoWylaczony) {
            // Only pending and ordered tasks are handled; for any other status the result is
            // returned as submitQuery built it, with success true.
            if (task.status == ProcessingStatus.spzOczekujace) {
               result = this.sendQuery(config, apiUrl, result, task);
            } else if (task.status == ProcessingStatus.spzZlecone) {
               result = this.checkQueryStatus(config, apiUrl, result, task);
            }
         } else {
            String message = "Zlecenie nie mo\u017ce zosta\u0107 przetworzone z powodu wy\u0142\u0105czenia pracy z KSeF";
            this.log(Level.WARNING, message, this.logSource, true);
            result.detailMessage = message;
            result.success = false;
            result.status = ProcessingStatus.spzBladPrzetwarzania;
         }
      } catch (Exception exception) {
         String message = "Blad realizacji przygotowania i przeslania zlecenia wyszukania faktur. ";
         this.log(Level.WARNING, message + ExceptionUtil.describe(exception), this.logSource, true);
         result.detailMessage = message;
         result.success = false;
         result.status = ProcessingStatus.spzBladPrzetwarzania;
         return result;
      } finally {
         if (config != null) {
            config.close();
         }

      }

      return result;
   }

   /**
    * Gives null only when the access token, the refresh token and the expiry are all absent.
    * Objects.toString with a null default keeps a missing token as null rather than the text
    * "null", so a task holding just a refresh token still gets a token object.
    */
   private RequestMessageAuthToken createAuthToken(AuthParams params) {
      String accessToken = Objects.toString(params.getAccessToken(), null);
      String refreshToken = Objects.toString(params.getRefreshToken(), null);
      return accessToken != null || refreshToken != null || params.getExpiry() != null ? new RequestMessageAuthToken(accessToken, params.getExpiry(), refreshToken) : null;
   }

   private ProcessingResult sendQuery(ConfigReader config, String apiUrl, ProcessingResult result, QueryTask task) {
      String message = "";
      // The result starts as a failure, so every early exit below reports an error without
      // resetting it; only an accepted query sets success.
      result.success = false;
      result.status = ProcessingStatus.spzBladPrzetwarzania;
      AuthParams params = task.getSettings();
      if (params == null) {
         message = "B\u0142\u0105d odczytu parametr\u00f3w zlecenia.";
         this.log(Level.WARNING, message, this.logSource, true);
         result.detailMessage = message;
         return result;
      } else {
         RequestMessageAuthToken token = this.createAuthToken(params);
         if (token == null) {
            message = "B\u0142\u0105d odczytu parametr\u00f3w autoryzacji zlecenia.";
            this.log(Level.WARNING, message, this.logSource, true);
            result.detailMessage = message;
            return result;
         } else {
            // Tokens are refreshed before every request, and the client uses the refreshed access
            // token, not the one stored on the task.
            TokenRefreshResult refreshResult = this.tokenRefresher.refresh(config, token, apiUrl, true);
            if (refreshResult.getError() == null) {
               QueryFilter filter = params.getFilter();
               byte[] key = SessionKeyStore.getKey(KeyPurpose.setQuery);
               byte[] initVector = SessionKeyStore.getInitVector(KeyPurpose.setQuery);
               SessionClient client = new SessionClient();
               client.setCertificateStore(this.certificateStore);
               client.setBaseUrl(apiUrl);
               client.setAccessToken(refreshResult.getAccessToken());
               // The production flag selects which public key certificate encrypts the session
               // key; encryptKey returning false means no encrypted key exists and the query is
               // not sent.
               boolean production = task.ksefMode == KsefMode.ktoProdukcyjny;
               PublicKeyCertificate certificate = this.publicKeyProvider.getCertificate(EPublicKeyUsage.Symmetric_Key_Encryption, production);
               CryptoUtil crypto = CryptoUtil.getInstance();
               crypto.setCertificate(certificate);
               if (crypto.encryptKey(key, initVector)) {
                  InvoiceSessionOnlineEncryption encryption = new InvoiceSessionOnlineEncryption();
                  encryption.setEncryptedSymmetricKey(crypto.getEncryptedKey());
                  encryption.setInitializationVector(crypto.getInitializationVector());
                  DateRange range = new DateRange();
                  range.setDateType(filter.getDateType().getValue());
                  // The start date is always sent, while the end date is set only when present.
                  range.setFrom(DateFormatter.convert(filter.getDateFrom()));
                  if (filter.getDateTo() != null) {
                     range.setTo(DateFormatter.convert(filter.getDateTo()));
                  }

                  // An amount object is built only when an amount type is given; otherwise the
                  // criteria carry no amount.
                  Amount amount = null;
                  if (filter.getAmountType() != null) {
                     amount = new Amount();
                     amount.setType(filter.getAmountType().getValue());
                     if (filter.getAmountFrom() != null) {
                        amount.setFrom(filter.getAmountFrom().format("0.0000"));
                     }

                     if (filter.getAmountTo() != null) {
                        amount.setTo(filter.getAmountTo().format("0.0000"));
                     }
                  }

                  // A buyer identifier is attached only when its type is set; the value is copied
                  // as given.
                  BuyerIdentifier identifier = null;
                  if (filter.getBuyerIdentifierType() != null) {
                     identifier = new BuyerIdentifier();
                     identifier.setType(filter.getBuyerIdentifierType().getValue());
                     identifier.setValue(filter.getBuyerIdentifierValue());
                  }

                  QueryCriteria criteria = new QueryCriteria();
                  criteria.setSubjectType(filter.getSubjectType().getValue());
                  criteria.setDateRange(range);
                  criteria.setKsefNumber(filter.getKsefNumber());
                  criteria.setInvoiceNumber(filter.getInvoiceNumber());
                  criteria.setAmount(amount);
                  criteria.setSellerNip(filter.getSellerNip());
                  criteria.setBuyerIdentifier(identifier);
                  // Currency codes are sent as each enum constant's name(), in array order.
                  if (filter.getCurrencyCodes() != null) {
                     ArrayList<String> currencyCodes = new ArrayList<>();
                     for (TKodWaluty currency : filter.getCurrencyCodes()) {
                        currencyCodes.add(currency.name());
                     }

                     criteria.setCurrencyCodes(currencyCodes);
                  }

                  if (filter.getInvoicingMode() != null) {
                     criteria.setInvoicingMode(filter.getInvoicingMode().getValue());
                  }

                  criteria.setIsSelfInvoicing(filter.getSelfInvoicing());
                  if (filter.getFormType() != null) {
                     criteria.setFormType(filter.getFormType().getValue());
                  }

                  // Invoice types are sent through getValue(), unlike currencies, which use the
                  // enum name.
                  if (filter.getInvoiceTypes() != null) {
                     ArrayList<String> invoiceTypes = new ArrayList<>();
                     for (InvoiceType type : filter.getInvoiceTypes()) {
                        invoiceTypes.add(type.getValue());
                     }

                     criteria.setInvoiceTypes(invoiceTypes);
                  }

                  criteria.setHasAttachment(filter.getHasAttachment());
                  QueryInvoicesResponse response = client.queryInvoices(encryption, criteria);
                  // Only HTTP Created counts as accepted. The returned reference number is stored
                  // and the status becomes spzZlecone, so the next processTask call for this task
                  // goes to checkQueryStatus.
                  if (response.getStatusCode() == HttpStatus.rscPcKSeF_HTTP_CREATED.getCode()) {
                     result.success = true;
                     result.referenceNumber = response.getQueryResult().getReferenceNumber();
                     result.status = ProcessingStatus.spzZlecone;
                  } else {
                     result = this.applyError(response, result);
                  }
               } else {
                  message = "B\u0142\u0105d utworzenia has\u0142a dla zlecenia do KSeF";
                  result.detailMessage = message;
                  this.log(Level.WARNING, message, this.logSource, true);
               }
            } else {
               message = "Wyst\u0105pi\u0142 b\u0142\u0105d podczas od\u015bwie\u017cenia token\u00f3w dost\u0119powych do KSeF. Sprawd\u017a, czy tokeny s\u0105 nadal wa\u017cne.";
               result.detailMessage = message;
               this.log(Level.WARNING, message, this.logSource, true);
            }

            return result;
         }
      }
   }

   /**
    * Builds one message from the KSeF error body, or falls back to the raw response text when
    * there is none. Each detail adds "[code] description", followed by its extra texts in
    * parentheses joined with no separator; a detail with code 100, description X and texts a and b
    * gives "[100] X(ab)". Success and status stay as the caller set them.
    */
   private ProcessingResult applyError(KsefResponse response, ProcessingResult result) {
      String message;
      if (response.getErrorResponse() != null) {
         StringBuilder builder = new StringBuilder();
         for (ExceptionDetail detail : response.getErrorResponse().getException().getExceptionDetailList()) {
            builder.append("[").append(detail.getExceptionCode()).append("] ").append(detail.getExceptionDescription());
            ArrayList<String> details = detail.getDetails();
            if (details.size() > 0) {
               builder.append("(");
               for (String text : details) {
                  builder.append(text);
               }

               builder.append(")");
            }
         }

         message = builder.toString();
      } else {
         message = response.getResponseText();
      }

      result.detailMessage = message;
      this.log(Level.WARNING, message, this.logSource, true);
      return result;
   }

   private ProcessingResult checkQueryStatus(ConfigReader config, String apiUrl, ProcessingResult result, QueryTask task) {
      String message = "";
      // Like sendQuery, this starts from an error result; only a readable status reply changes it.
      result.success = false;
      result.status = ProcessingStatus.spzBladPrzetwarzania;
      AuthParams params = task.getSettings();
      if (params == null) {
         message = "B\u0142\u0105d odczytu parametr\u00f3w zlecenia.";
         this.log(Level.WARNING, message, this.logSource, true);
         result.detailMessage = message;
         return result;
      } else if (task.referenceNumber.trim().isEmpty()) {
         message = "Brak numeru referencyjnego zlecenia wyszukania faktur w KSeF.";
         this.log(Level.WARNING, message, this.logSource, true);
         result.detailMessage = message;
         return result;
      } else {
         RequestMessageAuthToken token = this.createAuthToken(params);
         if (token == null) {
            message = "B\u0142\u0105d odczytu parametr\u00f3w autoryzacji zlecenia.";
            this.log(Level.WARNING, message, this.logSource, true);
            result.detailMessage = message;
            return result;
         } else {
            TokenRefreshResult refreshResult = this.tokenRefresher.refresh(config, token, apiUrl, true);
            if (refreshResult.getError() == null) {
               SessionClient client = new SessionClient();
               client.setCertificateStore(this.certificateStore);
               client.setBaseUrl(apiUrl);
               client.setAccessToken(refreshResult.getAccessToken());
               // The reference number is trimmed here as well as in the check above, so stray
               // spaces saved with the task don't reach the request.
               QueryStatusResponse response = client.getQueryStatus(task.referenceNumber.trim());
               // Only HTTP OK is parsed as a status model; any other code goes to applyError.
               if (response.getStatusCode() == HttpStatus.rscPcKSeF_HTTP_OK.getCode()) {
                  result = this.applyStatus(result, response.getStatusModel());
               } else {
                  result = this.applyError(response, result);
               }
            } else {
               message = "Wyst\u0105pi\u0142 b\u0142\u0105d podczas od\u015bwie\u017cenia token\u00f3w dost\u0119powych do KSeF. Sprawd\u017a, czy tokeny s\u0105 nadal wa\u017cne.";
               result.detailMessage = message;
               this.log(Level.WARNING, message, this.logSource, true);
            }

            return result;
         }
      }
   }

   /**
    * Maps the export status code onto the result. Code 100 keeps the task ordered with success
    * true, so it is polled again later; 200 turns the package into a list of parts; the five
    * listed error codes mark a failure. Codes not listed fall through the switch and leave the
    * error defaults set by checkQueryStatus. An exception here, such as from fromValue, gives an
    * error whose message includes the status text.
    */
   private ProcessingResult applyStatus(ProcessingResult result, QueryBatchStatusModel model) {
      try {
         EExportStatusCode code = EExportStatusCode.fromValue(model.getStatus().getCode());
         switch (code) {
            case esc100:
               result.detailMessage = this.describeStatus(model.getStatus());
               result.success = true;
               result.status = ProcessingStatus.spzZlecone;
               break;
            case esc200:
               result = this.applyPackage(result, model.getInvoicePackage());
               break;
            case esc210:
            case esc550:
            case esc500:
            case esc420:
            case esc415:
               result.detailMessage = this.describeStatus(model.getStatus());
               result.success = false;
               result.status = ProcessingStatus.spzBladPrzetwarzania;
         }
      } catch (Exception exception) {
         String message = "B\u0142\u0105d przetworzenia zlecenia sprawdzenia statusu paczki.";
         result.detailMessage = message + this.describeStatus(model.getStatus());
         result.success = false;
         result.status = ProcessingStatus.spzBladPrzetwarzania;
         this.log(Level.WARNING, message + ExceptionUtil.describe(exception), this.logSource, true);
      }

      return result;
   }

   /**
    * A truncated package still counts as a success; only the message notes that the result was cut
    * short.
    */
   private ProcessingResult applyPackage(ProcessingResult result, PackageModel model) {
      result.success = true;
      result.status = ProcessingStatus.spzListaFakturPrzygotowana;
      result.invoiceCount = model.getInvoiceCount();
      if (model.isTruncated()) {
         result.detailMessage = "Wynik eksportu zosta\u0142 uci\u0119ty z powodu przekroczenia limitu liczby faktur lub wielko\u015bci paczki.";
      }

      // The parts array has the same size and order as the model's list, and each PartInfo copies
      // one part's address, method, sizes, hashes and expiry for downloadPart.
      result.parts = new PartInfo[model.getParts().size()];

      for(int i = 0; i < model.getParts().size(); ++i) {
         PackagePartModel partModel = model.getParts().get(i);
         result.parts[i] = new PartInfo();
         result.parts[i].url = partModel.getUrl();
         result.parts[i].ordinalNumber = partModel.getOrdinalNumber();
         result.parts[i].partName = partModel.getPartName();
         result.parts[i].method = partModel.getMethod();
         result.parts[i].partSize = partModel.getPartSize();
         result.parts[i].partHash = partModel.getPartHash();
         result.parts[i].encryptedPartSize = partModel.getEncryptedPartSize();
         result.parts[i].encryptedPartHash = partModel.getEncryptedPartHash();
         result.parts[i].expirationDate = DateFormatter.convert(partModel.getExpirationDate());
      }

      return result;
   }

   /**
    * Formats a status as "[code] description" with details in parentheses, separated by commas,
    * unlike applyError. A status of code 100 with details a and b gives "[100] desc(a, b)". The
    * text is logged at WARNING level every time, even for the in-progress code 100.
    */
   private String describeStatus(InvoiceStatus status) {
      StringBuilder builder = new StringBuilder();
      builder.append("[").append(status.getCode()).append("] ").append(status.getDescription());
      if (!status.getDetails().isEmpty()) {
         builder.append("(");
         boolean separatorNeeded = false;
         for (String detail : status.getDetails()) {
            if (separatorNeeded) {
               builder.append(", ");
            }

            builder.append(detail);
            separatorNeeded = true;
         }

         builder.append(")");
      }

      this.log(Level.WARNING, builder.toString(), this.logSource, true);
      return builder.toString();
   }

   private byte[] downloadFile(String method, String url) throws IOException, InterruptedException {
      StringBuilder builder = new StringBuilder();
      builder.append("Pobranie pliku z ").append(url);
      byte[] content = null;
      // A new HttpClient is made for each download. The request uses the method given for the
      // part, an empty UTF-8 body and a 30-second timeout, and the whole body is read into memory
      // as bytes.
      HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(30)).method(method, HttpRequest.BodyPublishers.ofString("", StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofByteArray());
      // Only status 200 is decrypted and returned; any other code is logged and gives null.
      if (response.statusCode() == HttpStatus.rscPcKSeF_HTTP_OK.getCode()) {
         content = response.body();
         builder.append(" Pobrano bajtow: ").append(content.length);
         this.log(Level.INFO, builder.toString(), this.logSource, true);
         content = this.decrypt(content);
      } else {
         builder.append(" Blad pobrania pliku. HTTP kod: ").append(response.statusCode());
         this.log(Level.WARNING, builder.toString(), this.logSource, true);
      }

      return content;
   }

   /**
    * Decrypts with the key and initialization vector stored under KeyPurpose.setQuery, the same
    * purpose sendQuery used when it sent the encrypted key with the query; whatever CryptoUtil
    * returns is passed on as is.
    */
   private byte[] decrypt(byte[] encrypted) {
      this.log(Level.INFO, "Wykonywanie odszyfrowania pobranego pliku", this.logSource, true);
      byte[] key = SessionKeyStore.getKey(KeyPurpose.setQuery);
      byte[] initVector = SessionKeyStore.getInitVector(KeyPurpose.setQuery);
      CryptoUtil crypto = CryptoUtil.getInstance();
      return crypto.decrypt(encrypted, key, initVector);
   }
}
