-- Tablice bazy sklepu, ktorych uzywa serwer PcKsef (MariaDB / MySQL).
create table Dok (
  DokId int auto_increment primary key,
  Uuid varchar(40),
  TypDok int not null,
  Opcja1 int,
  Status int,
  TrybKSeF int,
  Flaga int,
  TrybImportu int,
  Aktywny int not null default 1,
  IlePaczek int,
  IlePrzetworzonych int,
  DataUtw date,
  CzasUtw int,
  DataMod date,
  CzasMod int,
  UzId int,
  MagId int,
  NrDok varchar(255),
  SerwerId varchar(40),
  DataWyst date,
  DataSprzed date,
  StanKSeF int,
  OpcjaKSeF int,
  NipSprzed varchar(32),
  NazwaSprzed varchar(255),
  Netto decimal(15,4),
  Vat decimal(15,4),
  Brutto decimal(15,4),
  Waluta varchar(3),
  index (Uuid)
);
create table DokOpis (DokId int not null, Znaczenie int not null, Tekst varchar(255), primary key (DokId, Znaczenie));
create table DokWartosc (DokId int not null, Znaczenie int not null, Wartosc int, primary key (DokId, Znaczenie));
create table DokKontr (DokId int not null primary key, KontrId int);
create table DlugiZasob (
  ZasobId int not null primary key,
  Rodzaj int,
  TypZawartosci int,
  Wersja int,
  Klucz varchar(255),
  Wartosc varchar(255),
  Notatka varchar(255),
  Opis varchar(255)
);
create table DlugiZasobTxt (ZasobId int not null primary key, Tekst longtext);
create table DokDlugiZasob (DokId int not null, ZasobId int not null, Rodzaj int, primary key (DokId, ZasobId));
create table Konfig (ParGrupa varchar(64) not null, ParNazwa varchar(128) not null, ParWartosc varchar(255), primary key (ParGrupa, ParNazwa));
create table Kontrahent (KontrId int not null primary key, Nazwa varchar(255), Nip varchar(32), Aktywny int not null default 1);
create table KontrOpis (KontrId int not null, Znaczenie int not null, Tekst varchar(255), primary key (KontrId, Znaczenie));
create table Zasob (Tabela int not null, Id int not null, Typ varchar(64), primary key (Tabela, Id));
create table Uzytkownik (UzId int not null primary key, Nazwa varchar(64));
create table Magazyn (MagId int not null primary key, Nazwa varchar(64), Domyslny int not null default 0);
create table Sklep (SklepId int not null primary key, Identyfikator varchar(64));
